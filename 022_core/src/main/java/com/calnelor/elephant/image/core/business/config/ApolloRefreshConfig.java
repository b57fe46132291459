/*
 * Keeps Spring beans in step with Apollo changes in the application and image-common-config
 * namespaces. Each change event is logged key by key, then announced to Spring as an
 * EnvironmentChangeEvent, and a full refresh of the refresh scope follows. The application context
 * arrives through ApplicationContextAware, so it must be set before refreshProperties runs.
 */
package com.calnelor.elephant.image.core.business.config;

import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * apollo config change listener
 */
@Component
public class ApolloRefreshConfig implements ApplicationContextAware {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private ApplicationContext applicationContext;

    @Autowired
    private RefreshScope refreshScope;

    @ApolloConfigChangeListener({"application", "image-common-config"})
    public void onChange(ConfigChangeEvent changeEvent) {
        for (String key : changeEvent.changedKeys()) {
            logger.info("apollo changed namespace:{} Key:{} value:{}", changeEvent.getNamespace(), key, changeEvent.getChange(key));
        }
        refreshProperties(changeEvent);
    }

    public void refreshProperties(ConfigChangeEvent changeEvent) {
        // Publishing first lets listeners rebind configuration properties to the changed keys
        // before refreshAll discards refresh-scoped beans, which are then rebuilt lazily on their
        // next use.
        applicationContext.publishEvent(new EnvironmentChangeEvent(changeEvent.changedKeys()));
        refreshScope.refreshAll();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
