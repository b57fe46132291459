/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.context;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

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

    /** A request's context holds its user's tenant and id, filled after tenant security has read the user. */
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public WebMvcConfigurer contextServiceUser(ContextService contextService) {
        HandlerInterceptor interceptor = new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
                IAuthorizedUser<?, ?> user = UserInfoHolder.get();
                if (user != null) {
                    contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(user.getTenantId()));
                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, user.getTenantCode());
                    contextService.set(ContextKeys.LongKeys.ID, user.getId());
                    contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, user.getUsername());
                }
                return true;
            }
        };
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                registry.addInterceptor(interceptor).order(Ordered.LOWEST_PRECEDENCE);
            }
        };
    }
}
