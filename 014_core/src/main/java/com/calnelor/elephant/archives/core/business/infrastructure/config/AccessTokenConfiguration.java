/*
 * Keeps an access token from the user center and adds it to outgoing Feign requests as the
 * x-app-token header. The token comes from a login call made with the configured client id and
 * secret. That call runs on a 40-minute schedule, and also on demand when a request finds the
 * token blank or older than 40 minutes. The interceptor bean stores the settings it is given, so
 * the login call has them before first use. A failed or non-OK login keeps the previous token.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config;

import com.calnelor.elephant.archives.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.UserCenterSettings;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.UserLoginRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.UserLoginResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserAppService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;

import feign.RequestInterceptor;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * api token 认证
 */
@Configuration
public class AccessTokenConfiguration {

    private static final Logger log = LoggerFactory.getLogger(AccessTokenConfiguration.class);
    /**
     * Shared by the scheduled thread and the request threads. Holds the token from the last
     * successful login and stays null until one succeeds.
     */
    private String accessToken;
    @Autowired
    private UserCenterSettings userCenterSettings;
    /**
     * 40 * 60 * 1000 = 2,400,000 ms. Used both as the schedule delay and as the age limit for
     * on-demand refreshes.
     */
    private static final int FIXED_DELAY_MILLS = 40 * 60 * 1000;
    /**
     * Set when the object is built, so the first on-demand refresh is triggered by a blank token
     * rather than by age. Scheduled refreshes do not update it.
     */
    private long lastRefreshTokenTime = System.currentTimeMillis();

    /**
     * token 每40分钟刷新一次
     */
    @Scheduled(fixedDelay = FIXED_DELAY_MILLS)
    public void refreshToken() {
        UserLoginRequest msLoginRequest = new UserLoginRequest(userCenterSettings.getClientId(), userCenterSettings.getSecret());
        // Fetched from the Spring context on each call instead of being injected into a field.
        UserAppService userAppService = SpringContextUtils.getBean(UserAppService.class);
        UserLoginResponse loginResponse = null;
        try {
            loginResponse = userAppService.login(msLoginRequest);
        } catch (Exception e) {
            // Failures are only logged: loginResponse stays null and the current token is kept.
            log.error("用户中心token获取exp,url:{},clientId: {} ", userCenterSettings.getUrl(), userCenterSettings.getClientId(), e);
        }
        Optional.ofNullable(loginResponse).ifPresent(l -> {
            // The code is turned into a string before it is compared with UserCenterResponse.OK.
            // Any other code leaves accessToken unchanged.
            if (UserCenterResponse.OK.equals(CommonTools.getString(l.getCode()))) {
                accessToken = l.getData();
                log.info("用户中心token获取成功 clientId: {} ", userCenterSettings.getClientId());
            }
        });
    }

    /**
     * 首先判断accessToken是否为空或者已经失效，若失效则向用户中心重新获取token
     */
    public String getAndRefreshToken(){
        //若取出的Token已经超过使用时长，主动触发token刷新
        if(StringUtils.isBlank(accessToken)||(System.currentTimeMillis() - lastRefreshTokenTime) >= FIXED_DELAY_MILLS){
            // Reset before the login attempt, so after a failure the age check waits another 40
            // minutes. A blank token still triggers a new login on every call.
            lastRefreshTokenTime = System.currentTimeMillis();
            refreshToken();
        }
        // Only logs. The blank value is still returned and sent as the header.
        if(StringUtils.isBlank(accessToken)){
            log.error("access token must has value,用户中心挂了,url:{},clientId:{}",userCenterSettings.getUrl(),userCenterSettings.getClientId());
        }
        return accessToken;
    }

    @Bean(name = "userAccessInterceptor")
    public RequestInterceptor accessTokenInterceptor(UserCenterSettings userCenterSettings) {
        // Overwrites the autowired field with the parameter, so the settings are in place as soon
        // as this bean exists.
        this.userCenterSettings = userCenterSettings;
        // getAndRefreshToken runs for each request, so a stale or blank token makes that request
        // wait for a login call.
        return requestTemplate -> requestTemplate.header("x-app-token", getAndRefreshToken());
    }
}
