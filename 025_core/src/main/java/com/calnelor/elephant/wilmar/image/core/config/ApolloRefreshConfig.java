/*
 * Listens for Apollo configuration changes in the application and wilmar-image-config namespaces
 * and logs each changed key with its change. It then makes Spring rebind the changed properties
 * and rebuild @RefreshScope beans. refreshProperties relies on the application context stored by
 * setApplicationContext, which Spring calls while creating this bean.
 */
package com.calnelor.elephant.wilmar.image.core.config;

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

@Component
public class ApolloRefreshConfig implements ApplicationContextAware {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private ApplicationContext applicationContext;

    @Autowired
    private RefreshScope refreshScope;

    @ApolloConfigChangeListener(value = {"application", "wilmar-image-config"})
    public void onChange(ConfigChangeEvent changeEvent) {
        for (String key : changeEvent.changedKeys()) {
            logger.info("apollo changed namespace:{} Key:{} value:{}",
                    changeEvent.getNamespace(), key, changeEvent.getChange(key));
        }
        refreshProperties(changeEvent);
    }

    public void refreshProperties(ConfigChangeEvent changeEvent) {
        //发布EnvironmentChangeEvent事件
        applicationContext.publishEvent(new EnvironmentChangeEvent(changeEvent.changedKeys()));
        //局部刷新@RefreshScope标记类里面配置
        refreshScope.refreshAll();
    }


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stored so that refreshProperties can publish events through the context.
        this.applicationContext = applicationContext;
    }
}
