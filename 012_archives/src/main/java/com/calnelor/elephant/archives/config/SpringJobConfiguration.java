/*
 * Creates the borrow-apply scheduled task bean, wired with the borrow approval facade, only when
 * springjob.enable evaluates to true. When the property is absent it defaults to false, and no
 * task bean is created at all.
 */
package com.calnelor.elephant.archives.config;

import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.archives.tasks.BorrowApplyScheduledTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 定时任务配置类
 */
@Configuration
@ConditionalOnExpression("${springjob.enable:false}")
public class SpringJobConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SpringJobConfiguration.class);

    @Autowired
    private BorrowApprovalFacade borrowExamineFacade;

    @Bean
    public BorrowApplyScheduledTask scheduledTask() {
        return new BorrowApplyScheduledTask(borrowExamineFacade);
    }
}
