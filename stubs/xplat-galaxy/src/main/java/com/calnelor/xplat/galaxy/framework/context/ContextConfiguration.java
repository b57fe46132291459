/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.context;

import javax.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ContextConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ContextService contextService() {
        return new ContextService();
    }

    /** A request's context ends with the request, so a pooled thread starts the next one empty. */
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public FilterRegistrationBean<Filter> contextServiceFilter(ContextService contextService) {
        Filter filter = (request, response, chain) -> {
            try {
                chain.doFilter(request, response);
            } finally {
                contextService.clear();
            }
        };
        return new FilterRegistrationBean<>(filter);
    }
}
