/*
 * Spring configuration exposing XlogBeforeSendingEventHandler as a bean in the application
 * context.
 */
package com.calnelor.elephant.image.core.business.infrastructure.extend.xlog;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @ClassName XlogBeforeSendingConfiguration
 * @Description xlog扩展配置
 **/
@Configuration
public class XlogBeforeSendingConfiguration {

    /**
     * The bean takes its name, getEventHandler, from this method since none is given.
     */
    @Bean
    public XlogBeforeSendingEventHandler getEventHandler(){
        return new XlogBeforeSendingEventHandler();
    }
}
