/*
 * Declares the BI report helper and two Feign clients for the user center. Both clients are built
 * with ApiClient on the user center URL with default request options. Only the message client
 * carries the userAccessInterceptor token header. The user app client, which
 * AccessTokenConfiguration calls to log in, sends its requests without that interceptor.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config;

import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.UserCenterSettings;
import com.calnelor.elephant.archives.core.business.infrastructure.feign.ApiClient;
import com.calnelor.elephant.archives.core.business.infrastructure.port.MessageService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserAppService;
import com.calnelor.elephant.basecommon.system.bireport.BiReportUtils;

import feign.Request;
import feign.RequestInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: server基本配置
 */
@Configuration
public class BaseConfiguration {

    @Autowired
    private UserCenterSettings userCenterSettings;

    /**
     * bi组件
     */
    @Bean
    public BiReportUtils biReportUtils() {
        return new BiReportUtils();
    }

    @Bean
    public MessageService messageService(@Qualifier("userAccessInterceptor") RequestInterceptor accessTokenInterceptor) {
        // new Request.Options() keeps Feign's default connect and read timeouts.
        return new ApiClient(new Request.Options())
                .basePath(userCenterSettings.getUrl())
                .requestInterceptor(accessTokenInterceptor)
                .buildClient(MessageService.class);
    }

    @Bean
    public UserAppService userAppService() {
        return new ApiClient(new Request.Options())
                .basePath(userCenterSettings.getUrl())
                .buildClient(UserAppService.class);
    }

}
