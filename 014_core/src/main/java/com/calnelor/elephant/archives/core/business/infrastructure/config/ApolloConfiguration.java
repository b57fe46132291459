/*
 * Reacts to Apollo configuration changes in two steps. It publishes Spring Cloud's
 * EnvironmentChangeEvent with the changed keys so @ConfigurationProperties beans rebind. It then
 * asks CacheUtil to reload the configuration for every CacheSelector value, giving each one the
 * same change event.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config;

import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.ctrip.framework.apollo.spring.annotation.ApolloConfigChangeListener;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.CacheSelector;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache.CacheUtil;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: 监听阿波罗配置变化
 */
@Configuration
public class ApolloConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ApolloConfiguration.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 配置变化时发布EnvironmentChangeEvent刷新ConfigurationProperties，并重新加载各缓存配置
     */
    @ApolloConfigChangeListener
    private void onChange(ConfigChangeEvent changeEvent) {
        log.info("配置热更新 keys:{}", changeEvent.changedKeys());
        // Spring publishes events synchronously by default, so rebinding finishes before the cache
        // reload below reads the properties.
        this.applicationContext.publishEvent(new EnvironmentChangeEvent(changeEvent.changedKeys()));
        log.info("配置热更新 ConfigurationProperties刷新成功");

        // Every selector gets the whole change event, whether or not its own keys changed.
        Stream.of(CacheSelector.values()).forEach(select -> CacheUtil.reloadConfig(select, changeEvent));
    }

}
