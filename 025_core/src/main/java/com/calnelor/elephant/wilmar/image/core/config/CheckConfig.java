/*
 * Registers default implementations of the check context, executor, chain configuration and
 * service. Each one is created only when no bean of that type exists yet, so an application can
 * replace any one of them by declaring its own bean.
 */
package com.calnelor.elephant.wilmar.image.core.config;

import com.calnelor.elephant.basecommon.check.CheckChainConfig;
import com.calnelor.elephant.basecommon.check.CheckContext;
import com.calnelor.elephant.basecommon.check.CheckExecutor;
import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.check.DefaultCheckContext;
import com.calnelor.elephant.basecommon.check.DefaultCheckExecutor;
import com.calnelor.elephant.wilmar.image.core.check.DefaultCheckChainConfig;
import com.calnelor.elephant.wilmar.image.core.check.DefaultCheckService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 校验配置
 */
@Configuration
public class CheckConfig {

    /**
     * 默认校验上下文
     */
    @ConditionalOnMissingBean
    @Bean
    public CheckContext checkContext() {
        return new DefaultCheckContext();
    }

    /**
     * 默认校验执行器
     */
    @ConditionalOnMissingBean
    @Bean
    public CheckExecutor checkExecutor() {
        // Skipped whenever another CheckExecutor bean is already present.
        return new DefaultCheckExecutor();
    }

    /**
     * 默认校验链配置
     */
    @ConditionalOnMissingBean
    @Bean
    public CheckChainConfig checkChainConfig() {
        // The chain configuration comes from this module's own DefaultCheckChainConfig.
        return new DefaultCheckChainConfig();
    }

    /**
     * 默认校验服务
     */
    @ConditionalOnMissingBean
    @Bean
    public CheckService checkService() {
        // The service is built with new inside a @Bean method, so Spring still manages the
        // returned object as a bean.
        return new DefaultCheckService();
    }

}
