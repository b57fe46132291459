/*
 * Refreshes Spring configuration when Apollo reports changes in the application or
 * elephant-common-config namespace. onChange logs each changed key with its change and then calls
 * refreshProperties, which publishes an EnvironmentChangeEvent for those keys and refreshes every
 * refresh-scoped bean. The ApplicationContext used for publishing is stored by
 * setApplicationContext, which Spring calls during bean setup.
 */
package com.calnelor.elephant.image.core.config;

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
 * apollo配置监听动态刷新
 */
@Component
public class ApolloRefreshConfig implements ApplicationContextAware {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private ApplicationContext applicationContext;

    @Autowired
    private RefreshScope refreshScope;

    @ApolloConfigChangeListener({"application", "elephant-common-config"})
    public void onChange(ConfigChangeEvent changeEvent) {
        for (String changedKey : changeEvent.changedKeys()) {
            logger.info("apollo changed namespace:{} Key:{} value:{}",
                    changeEvent.getNamespace(),
                    changedKey,
                    changeEvent.getChange(changedKey));
        }
        refreshProperties(changeEvent);
    }

    public void refreshProperties(ConfigChangeEvent changeEvent) {
        // The event goes first so Spring Cloud rebinds @ConfigurationProperties beans for the
        // changed keys; refreshAll then discards refresh-scoped beans so they are rebuilt with the
        // new values on next use.
        applicationContext.publishEvent(new EnvironmentChangeEvent(changeEvent.changedKeys()));
        refreshScope.refreshAll();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
