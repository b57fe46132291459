// Stand-in for the xlog library (com.calnelor.xlog), which is not served.
package com.calnelor.xlog.autoconfigure;

import com.alibaba.fastjson.JSON;
import com.calnelor.xlog.core.constant.EventType;
import com.calnelor.xlog.core.model.BeforeSendingEventHandler;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.LogEvent;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;

/** Sends each web request's log context as one event to the log "xlog", after the handlers saw it. */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class XlogAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger("xlog");

    @Bean
    public OncePerRequestFilter xlogFilter(ObjectProvider<BeforeSendingEventHandler> handlers) {
        return new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                    throws ServletException, IOException {
                LogContext.clear();
                try {
                    chain.doFilter(request, response);
                } finally {
                    LogEvent event = new LogEvent();
                    event.setType(EventType.HTTP.toName());
                    event.setName(request.getMethod() + " " + request.getRequestURI());
                    event.setTenantInfo(LogContext.getTenantInfo());
                    event.setLogPoints(new LinkedHashMap<>(LogContext.getLogPoints()));
                    LogContext.clear();
                    if (handlers.orderedStream().allMatch(handler -> handler.handle(event))) {
                        log.info(JSON.toJSONString(event));
                    }
                }
            }
        };
    }
}
