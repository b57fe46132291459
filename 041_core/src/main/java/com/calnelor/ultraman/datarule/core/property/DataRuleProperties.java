/*
 * Holds data-rule settings under the ultraman.datarule prefix: an on/off switch, the rule server
 * URL and auth template, account and tenant allow lists, cache type and timings, and limits and
 * tenant lists for smart API mode. Fields with @Value take the text after the colon as their
 * default when no property is set, and the others start as false or an empty list. The default
 * server URL keeps {appId} as literal text, and nothing here fills it in. Every getter returns the
 * stored object, so a caller that changes a returned list changes the shared settings.
 */
package com.calnelor.ultraman.datarule.core.property;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ultraman.datarule")
public class DataRuleProperties {

    /**
     * There is no placeholder default, so the switch stays off until the property is set.
     */
    private boolean enabled;

    /**
     * 数据权限服务器地址
     */
    @Value("${ultraman.datarule.server.url:/oqssdks/{appId}/datarules}")
    private String serverUrl;

    /**
     * 数据权限服务器安全信息拼接字符串
     */
    @Value("${ultraman.datarule.server.authTpl:bocp:prod}")
    private String serverAuthTpl;

    /**
     * 账号白名单
     */
    private List<String> accountAllowList = new ArrayList<>();

    /**
     * 租户白名单
     */
    private List<String> tenantAllowList = new ArrayList<>();

    private boolean skipWhenNoUserContext;

    /**
     * Defaults to local, and any other text is stored unchecked.
     */
    @Value("${ultraman.datarule.cache.type:local}")
    private String cacheType;

    /**
     * Defaults to 5, below the expiry default of 10, and the class attaches no unit to either
     * value.
     */
    @Value("${ultraman.datarule.cache.refreshTime:5}")
    private Long cacheRefreshTime;

    @Value("${ultraman.datarule.cache.expireTime:10}")
    private Long cacheExpireTime;

    /**
     * Defaults to 120 and is kept apart from the cache expiry above.
     */
    @Value("${ultraman.datarule.cache.taskExpireTime:120}")
    private Long taskCacheExpireTime;

    /**
     * On by default, unlike the main switch, which starts off.
     */
    @Value("${ultraman.datarule.api.smart.enabled:true}")
    private boolean apiSmartEnabled;

    /**
     * Defaults to 100, and the matching not-in limit below defaults to 10. Both are boxed, so
     * their setters accept null.
     */
    @Value("${ultraman.datarule.api.smart.inListComputeLimit:100}")
    private Integer inListComputeLimit;

    @Value("${ultraman.datarule.api.smart.notInListComputeLimit:10}")
    private Integer notInListComputeLimit;

    /**
     * Starts as an empty list, so the field is non-null before any injection.
     */
    @Value("${ultraman.datarule.api.smart.tenantEnableList:}")
    private List<String> smartApiTenantEnableList = new ArrayList<>();

    @Value("${ultraman.datarule.api.smart.tenantDisableList:}")
    private List<String> smartApiTenantDisableList = new ArrayList<>();

    /**
     * Unlike the other lists, this has no initializer, so it stays null until injected or set.
     */
    @Value("${ultraman.datarule.api.authTpls:}")
    private List<String> apiAuthTpls;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerAuthTpl() {
        return serverAuthTpl;
    }

    public void setServerAuthTpl(String serverAuthTpl) {
        this.serverAuthTpl = serverAuthTpl;
    }

    public List<String> getAccountAllowList() {
        return accountAllowList;
    }

    /**
     * Replaces the whole list, and a null passed here is stored as is.
     */
    public void setAccountAllowList(List<String> accountAllowList) {
        this.accountAllowList = accountAllowList;
    }

    public List<String> getTenantAllowList() {
        return tenantAllowList;
    }

    public void setTenantAllowList(List<String> tenantAllowList) {
        this.tenantAllowList = tenantAllowList;
    }

    public boolean isSkipWhenNoUserContext() {
        return skipWhenNoUserContext;
    }

    public void setSkipWhenNoUserContext(boolean skipWhenNoUserContext) {
        this.skipWhenNoUserContext = skipWhenNoUserContext;
    }

    public String getCacheType() {
        return cacheType;
    }

    public void setCacheType(String cacheType) {
        this.cacheType = cacheType;
    }

    public Long getCacheRefreshTime() {
        return cacheRefreshTime;
    }

    public void setCacheRefreshTime(Long cacheRefreshTime) {
        this.cacheRefreshTime = cacheRefreshTime;
    }

    public Long getCacheExpireTime() {
        return cacheExpireTime;
    }

    public void setCacheExpireTime(Long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    public Long getTaskCacheExpireTime() {
        return taskCacheExpireTime;
    }

    public void setTaskCacheExpireTime(Long taskCacheExpireTime) {
        this.taskCacheExpireTime = taskCacheExpireTime;
    }

    public List<String> getApiAuthTpls() {
        return apiAuthTpls;
    }

    public void setApiAuthTpls(List<String> apiAuthTpls) {
        this.apiAuthTpls = apiAuthTpls;
    }

    public boolean isApiSmartEnabled() {
        return apiSmartEnabled;
    }

    public void setApiSmartEnabled(boolean apiSmartEnabled) {
        this.apiSmartEnabled = apiSmartEnabled;
    }

    public Integer getInListComputeLimit() {
        return inListComputeLimit;
    }

    public void setInListComputeLimit(Integer inListComputeLimit) {
        this.inListComputeLimit = inListComputeLimit;
    }

    public Integer getNotInListComputeLimit() {
        return notInListComputeLimit;
    }

    public void setNotInListComputeLimit(Integer notInListComputeLimit) {
        this.notInListComputeLimit = notInListComputeLimit;
    }

    /**
     * The enable and disable lists are stored separately, and this class checks neither for
     * overlap.
     */
    public List<String> getSmartApiTenantEnableList() {
        return smartApiTenantEnableList;
    }

    public void setSmartApiTenantEnableList(List<String> smartApiTenantEnableList) {
        this.smartApiTenantEnableList = smartApiTenantEnableList;
    }

    public List<String> getSmartApiTenantDisableList() {
        return smartApiTenantDisableList;
    }

    public void setSmartApiTenantDisableList(List<String> smartApiTenantDisableList) {
        this.smartApiTenantDisableList = smartApiTenantDisableList;
    }
}
