/*
 * Spring configuration that is active only when xxljob.enable is true. It builds the XXL-JOB
 * executor from the xxl.job properties and registers the borrow scheduled task as a bean around
 * the borrow approval facade. With the flag unset, neither bean exists.
 */
package com.calnelor.elephant.archives.config;

import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.archives.tasks.BorrowApplyXxlScheduledTask;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * XXL-JOB executor of the borrow reminders: an admin at xxl.job.admin.addresses triggers them, and
 * with none set they run when the executor's own port is called (POST /run, as an admin calls it).
 */
@Configuration
@ConditionalOnExpression("${xxljob.enable:false}")
public class XxlJobConfiguration {

    /**
     * Every setting has a default: empty admin addresses, access token and log path, app name
     * elephant-archives and port 9999. So only the enable flag is needed to start the executor.
     */
    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses:}") String adminAddresses,
                                               @Value("${xxl.job.accessToken:}") String accessToken,
                                               @Value("${xxl.job.executor.appname:elephant-archives}") String appname,
                                               @Value("${xxl.job.executor.port:9999}") int port,
                                               @Value("${xxl.job.executor.logpath:}") String logPath) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAccessToken(accessToken);
        executor.setAppname(appname);
        executor.setPort(port);
        executor.setLogPath(logPath);
        return executor;
    }

    /**
     * The task gets the facade through its constructor and is created only in this configuration,
     * so it exists only alongside the executor.
     */
    @Bean
    public BorrowApplyXxlScheduledTask xxlScheduledTask(BorrowApprovalFacade borrowExamineFacade) {
        return new BorrowApplyXxlScheduledTask(borrowExamineFacade);
    }
}
