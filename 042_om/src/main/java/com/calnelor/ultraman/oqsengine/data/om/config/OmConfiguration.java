/*
 * Scans the module's package for its components. When the audit-log enabled property is true, it
 * also creates an OmAuditLogDao from the audit-log database settings.
 */
package com.calnelor.ultraman.oqsengine.data.om.config;

import com.calnelor.ultraman.oqsengine.data.om.audit.OmAuditLogDao;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 运维接口的装配: 扫描本模块; 开启审计日志(audit-log.enabled)时用 audit-log 的数据库连接.
 */
@Configuration
@ComponentScan("com.calnelor.ultraman.oqsengine.data.om")
public class OmConfiguration {

    /**
     * Driver, url and username have no default, so a missing one fails startup whenever auditing
     * is on, while the password is optional. A ClassNotFoundException from the DAO constructor
     * fails creation of this bean.
     */
    @Bean
    @ConditionalOnProperty(value = "xplat.meta.oqsengine.data.om.audit-log.enabled", havingValue = "true")
    public OmAuditLogDao omAuditLogDao(@Value("${xplat.meta.oqsengine.data.om.audit-log.driver}") String driver,
                                       @Value("${xplat.meta.oqsengine.data.om.audit-log.url}") String url,
                                       @Value("${xplat.meta.oqsengine.data.om.audit-log.username}") String username,
                                       @Value("${xplat.meta.oqsengine.data.om.audit-log.password:}") String password)
            throws ClassNotFoundException {
        return new OmAuditLogDao(driver, url, username, password);
    }
}
