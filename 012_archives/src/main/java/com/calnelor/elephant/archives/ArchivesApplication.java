/*
 * Starts the archives Spring Boot service with component scanning over the elephant, feign and
 * phoenix packages, and with async, scheduling, Apollo config, Swagger docs and BPM support turned
 * on. After the context is up it runs a startup data check, and any exception from that check ends
 * the process after logging.
 */
package com.calnelor.elephant.archives;

import com.ctrip.framework.apollo.spring.annotation.EnableApolloConfig;
import com.spring4all.swagger.EnableSwagger2Doc;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.health.SystemDataChecker;
import com.calnelor.ultraman.bpm.starter.config.EnableBpmConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Apollo with spring boot auto config
 *
 */
@EnableBpmConfig
@EnableSwagger2Doc
@EnableApolloConfig
@EnableAsync
@EnableScheduling
@SpringBootApplication(scanBasePackages = {
    "com.calnelor.elephant",
    "com.calnelor.feign",
    "com.calnelor.phoenix"
})
public class ArchivesApplication {

    private static final Logger log = LoggerFactory.getLogger(ArchivesApplication.class);

    public static void main(String[] args) {
        // This must complete first, because the checker is fetched as a bean only after startup.
        SpringApplication.run(ArchivesApplication.class, args);
        /**
         * 启动校验
         */
        try {
            // A failed bean lookup falls into the same catch as a failed check, so either one
            // stops the service.
            SystemDataChecker checker = SpringContextUtils.getBean(SystemDataChecker.class);
            checker.checkData();
        } catch (Exception e) {
            log.error("check config data error", e);
            System.exit(0);
        }
    }


}
