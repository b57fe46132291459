/*
 * Supplies default check beans: context, executor, chain config and service. Each is registered
 * only when no bean of that type already exists, so an application can replace any one by defining
 * its own.
 */
package com.calnelor.elephant.image.core.config;

import com.calnelor.elephant.basecommon.check.CheckChainConfig;
import com.calnelor.elephant.basecommon.check.CheckContext;
import com.calnelor.elephant.basecommon.check.CheckExecutor;
import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.check.DefaultCheckContext;
import com.calnelor.elephant.basecommon.check.DefaultCheckExecutor;
import com.calnelor.elephant.image.core.check.DefaultCheckChainConfig;
import com.calnelor.elephant.image.core.check.DefaultCheckService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 图像检测配置
 */
@Configuration
public class CheckConfig {

    @ConditionalOnMissingBean
    @Bean
    public CheckContext checkContext() {
        return new DefaultCheckContext();
    }

    @ConditionalOnMissingBean
    @Bean
    public CheckExecutor checkExecutor() {
        return new DefaultCheckExecutor();
    }

    @ConditionalOnMissingBean
    @Bean
    public CheckChainConfig checkChainConfig() {
        return new DefaultCheckChainConfig();
    }

    @ConditionalOnMissingBean
    @Bean
    public CheckService checkService() {
        return new DefaultCheckService();
    }

}
