package com.calnelor.elephant.basecommon.file.paas;

import com.calnelor.tower.storage.config.EnableFileService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 初始化paas文件服务.
 */
@Configuration
@ConditionalOnProperty(name = "filestorage.updateType", havingValue = "PAAS")
@EnableFileService
@ComponentScan("com.calnelor.tower.common")
public class PaasFileConfiguration {

}
