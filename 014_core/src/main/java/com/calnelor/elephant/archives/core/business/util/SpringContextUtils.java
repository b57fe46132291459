/*
 * Keeps the application context that Spring hands to this component in a static field, so code
 * outside Spring can look beans up by type or by annotation.
 */
package com.calnelor.elephant.archives.core.business.util;

import java.lang.annotation.Annotation;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the running Spring context for code that is not a bean.
 */
@Component
public class SpringContextUtils implements ApplicationContextAware {

    /**
     * Stays null until Spring creates this component and calls the setter below; any static lookup
     * before then throws a NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }

    public static Map<String, Object> getBeansOfAnnotation(Class<? extends Annotation> annotation) {
        return context.getBeansWithAnnotation(annotation);
    }
}
