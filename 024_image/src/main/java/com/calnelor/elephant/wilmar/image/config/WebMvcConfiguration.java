package com.calnelor.elephant.wilmar.image.config;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcConfiguration implements WebMvcConfigurer {

    @Autowired
    PrometheusMeterRegistry prometheusMeterRegistry;

    @Override
    public void configureContentNegotiation(final ContentNegotiationConfigurer configurer) {
        // A suffix such as .json in the URL no longer selects the response media type.
        configurer.favorPathExtension(false);
    }


    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new PrometheusMetricsInterceptor(prometheusMeterRegistry)).addPathPatterns("/api/**");

    }

}
