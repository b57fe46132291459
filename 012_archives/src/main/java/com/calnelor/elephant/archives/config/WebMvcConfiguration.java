/*
 * Adjusts Spring MVC for this service. It disables path-extension content negotiation and adds a
 * Prometheus metrics interceptor for API requests.
 */
package com.calnelor.elephant.archives.config;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SuppressWarnings("all")
@Configuration
public class WebMvcConfiguration implements WebMvcConfigurer {


    @Autowired
    private PrometheusMeterRegistry prometheusMeterRegistry;

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // A suffix such as .json in the URL then no longer selects the response format.
        configurer.favorPathExtension(false);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new PrometheusMetricsInterceptor(prometheusMeterRegistry)).addPathPatterns("/api/**");
    }



}
