/*
 * Registers UserContextInterceptor in Spring MVC's interceptor chain, and does so only in servlet
 * web applications.
 */
package com.calnelor.tenant.security.server.interceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Auto-configuration (META-INF/spring.factories): every request of a servlet web service passes
 * UserContextInterceptor, which holds its user in UserInfoHolder.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class UserContextInterceptorConfiguration implements WebMvcConfigurer {

    private final ApplicationContext applicationContext;

    public UserContextInterceptorConfiguration(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The application context is passed to the interceptor's constructor. No include or
        // exclude paths are set, so every path is intercepted.
        registry.addInterceptor(new UserContextInterceptor(applicationContext));
    }
}
