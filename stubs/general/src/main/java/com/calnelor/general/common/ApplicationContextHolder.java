// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.common;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** Gives static code the beans of the running application; registered as generalApplicationContextHolder. */
public class ApplicationContextHolder implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
