/*
 * Holds settings that Spring binds from properties under the openapi.imagepage prefix, filled
 * through the setters and read through the getters by other beans such as TokenJwtUtils. A
 * property that is not configured keeps its field initializer, so expireTime starts at 1800 and
 * appIds at "150".
 */
package com.calnelor.elephant.basecommon.system.token;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 *@description: 影像展示参数
 */
@Component
@ConfigurationProperties("openapi.imagepage")
public class ImagePageSettings {
    private String queryUrl;//调用动态地址
    private String operateUrl;//校验跳转地址
    private Integer expireTime=1800;
    private String tenantId;
    private String userId;
    /**
     * A comma-separated list. TokenJwtUtils.packageClaims splits it on commas and parses each
     * piece as an Integer, so spaces or non-numeric pieces make that call throw.
     */
    private String appIds = "150";

    public String getQueryUrl() {
        return queryUrl;
    }

    public void setQueryUrl(String queryUrl) {
        this.queryUrl = queryUrl;
    }

    public String getOperateUrl() {
        return operateUrl;
    }

    public void setOperateUrl(String operateUrl) {
        this.operateUrl = operateUrl;
    }

    public Integer getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Integer expireTime) {
        this.expireTime = expireTime;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppIds() {
        return appIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }
}
