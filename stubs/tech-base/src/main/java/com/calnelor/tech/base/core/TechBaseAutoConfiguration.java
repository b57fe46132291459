// Stand-in for the context and dispatch library com.calnelor.tech (not served).
package com.calnelor.tech.base.core;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tech.base.core.dispatcher.QueryHandlerDispatcher;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration(proxyBeanMethods = false)
public class TechBaseAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ContextService techContextService() {
        return new ContextService();
    }

    @Bean
    @ConditionalOnMissingBean
    public QueryHandlerDispatcher techQueryHandlerDispatcher(ConfigurableListableBeanFactory beanFactory) {
        return new QueryHandlerDispatcher(beanFactory);
    }

    /**
     * A request's context holds its user's tenant and id, as the message listeners set them for their threads: filled
     * after tenant security has read the user, cleared when the request ends.
     */
    @Bean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public WebMvcConfigurer techRequestContext(ContextService contextService) {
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

            @Override
            public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
                contextService.clear();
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
