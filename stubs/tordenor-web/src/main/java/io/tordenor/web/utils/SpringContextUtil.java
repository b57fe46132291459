// Stand-in for the tordenor web library (not served): only what the folders call.
package io.tordenor.web.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** Beans of the running application for code that is not a bean; registered by auto-configuration. */
public class SpringContextUtil implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    public static <T> T getBean(String name, Class<T> type) {
        return applicationContext.getBean(name, type);
    }
}
