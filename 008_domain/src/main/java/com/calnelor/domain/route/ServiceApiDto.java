/*
 * Carries one service API entry between Spring MVC, Jackson and Swagger: its URL, HTTP method,
 * owning app and route, skip switches, timeout, status and creator/updater audit data. Each
 * property is a plain field with a pass-through setter and getter, so nothing is validated or
 * defaulted, and any value, null included, is stored as given. Jackson reads and writes both date
 * fields as "yyyy-MM-dd HH:mm:ss" text in GMT+8. Spring form binding uses the same pattern.
 * appName and createTime are tied to a Jackson view, and the nested Fields class holds every
 * property name as a constant.
 */
package com.calnelor.domain.route;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.tenant.security.core.domain.IOperator;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.RequestMethod;

@ApiModel("服务Api接口")
public class ServiceApiDto implements IOperator {
    @ApiModelProperty("服务Api接口id")
    protected Long serviceApiId;
    @ApiModelProperty("服务Api接口类名路径")
    protected String serviceApiPath;
    @ApiModelProperty("请求url")
    protected String serviceApiUrl;
    @ApiModelProperty("Http请求方法")
    protected RequestMethod requestMethod;
    @ApiModelProperty("appid")
    protected Long appId;
    /**
     * When a Jackson view is active, this property is written or read only if that view is View or
     * a subclass of it. With no active view it is handled like any other property. The same
     * annotation on setAppName applies this rule to input as well.
     */
    @ApiModelProperty("appName")
    @JsonView(View.class)
    protected String appName;
    @ApiModelProperty("路由id")
    protected Long routeId;
    /**
     * Boolean wrapper, so null means the switch was not supplied and stays distinct from false.
     * Code that tests it must handle null before unboxing.
     */
    @ApiModelProperty(value = "跳过认证", notes = "1:跳过, 0:不跳过")
    protected Boolean skipAuthentication;
    @ApiModelProperty(value = "跳过鉴权", notes = "1:跳过, 0:不跳过")
    protected Boolean skipAuthorization;
    @ApiModelProperty("服务Api接口名称")
    protected String serviceApiName;
    /**
     * Documented in milliseconds, so 3000 stands for three seconds. Nothing here bounds it, so
     * zero, negative and null values pass through unchanged.
     */
    @ApiModelProperty("服务Api接口超时时间(毫秒)")
    protected Integer timeout;

    /**
     * Documented values are 1 for enabled and 0 for deregistered. Other numbers are not rejected
     * here.
     */
    @ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销")
    protected Integer status;
    @ApiModelProperty("是否手动")
    protected Boolean manual;
    /**
     * Documented as the unique identifier. Nothing in this class computes or checks it, so
     * uniqueness depends on whoever sets it.
     */
    @ApiModelProperty(value = "hash", notes = "唯一标识")
    protected String hash;

    @ApiModelProperty("创建人id")
    protected String createrId;
    @ApiModelProperty("创建人名称")
    protected String createrName;
    @JsonView(View.class)
    @ApiModelProperty("创建时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;
    @ApiModelProperty("更新人id")
    protected String updaterId;
    @ApiModelProperty("更新人名称")
    protected String updaterName;
    @ApiModelProperty("更新时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date updateTime;

    /**
     * Same null-versus-false rule as the other skip switches.
     */
    @ApiModelProperty(value = "跳过行为审计", notes = "1:跳过, 0:不跳过")
    protected Boolean skipTrail;

    public void setServiceApiId(Long serviceApiId) {
        this.serviceApiId = serviceApiId;
    }

    public void setServiceApiPath(String serviceApiPath) {
        this.serviceApiPath = serviceApiPath;
    }

    public void setServiceApiUrl(String serviceApiUrl) {
        this.serviceApiUrl = serviceApiUrl;
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    @JsonView(View.class)
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public void setSkipAuthentication(Boolean skipAuthentication) {
        this.skipAuthentication = skipAuthentication;
    }

    public void setSkipAuthorization(Boolean skipAuthorization) {
        this.skipAuthorization = skipAuthorization;
    }

    public void setServiceApiName(String serviceApiName) {
        this.serviceApiName = serviceApiName;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setManual(Boolean manual) {
        this.manual = manual;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    /**
     * Repeats the field's view and format annotations. Jackson merges field and setter annotations
     * into one property, so a change to the pattern or zone belongs in both places to keep reading
     * and writing in step.
     */
    @JsonView(io.tordenor.core.jackson.view.View.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }

    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }

    /**
     * Mirrors the field's format, so updateTime parses with the same pattern and zone it is
     * written in.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setSkipTrail(Boolean skipTrail) {
        this.skipTrail = skipTrail;
    }

    public Long getServiceApiId() {
        return serviceApiId;
    }

    public String getServiceApiPath() {
        return serviceApiPath;
    }

    public String getServiceApiUrl() {
        return serviceApiUrl;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public Long getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public Long getRouteId() {
        return routeId;
    }

    public Boolean getSkipAuthentication() {
        return skipAuthentication;
    }

    public Boolean getSkipAuthorization() {
        return skipAuthorization;
    }

    public String getServiceApiName() {
        return serviceApiName;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Integer getStatus() {
        return status;
    }

    public Boolean getManual() {
        return manual;
    }

    public String getHash() {
        return hash;
    }

    public String getCreaterId() {
        return createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    /**
     * Returns the stored Date instance itself, so a caller that mutates it also changes this
     * object's value.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public String getUpdaterName() {
        return updaterName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Boolean getSkipTrail() {
        return skipTrail;
    }
    /**
     * Each constant's value equals the matching field name. Renaming a field without updating its
     * constant leaves the constant naming a property that no longer exists.
     */
    public static final class Fields {

        public static final String serviceApiId = "serviceApiId";
        public static final String serviceApiPath = "serviceApiPath";
        public static final String serviceApiUrl = "serviceApiUrl";
        public static final String requestMethod = "requestMethod";
        public static final String appId = "appId";
        public static final String appName = "appName";
        public static final String routeId = "routeId";
        public static final String skipAuthentication = "skipAuthentication";
        public static final String skipAuthorization = "skipAuthorization";
        public static final String serviceApiName = "serviceApiName";
        public static final String timeout = "timeout";
        public static final String status = "status";
        public static final String manual = "manual";
        public static final String hash = "hash";
        public static final String createrId = "createrId";
        public static final String createrName = "createrName";
        public static final String createTime = "createTime";
        public static final String updaterId = "updaterId";
        public static final String updaterName = "updaterName";
        public static final String updateTime = "updateTime";
        public static final String skipTrail = "skipTrail";

        /**
         * A private constructor keeps this holder from being instantiated, so only its static
         * constants are used.
         */
        private Fields() {
        }

    }
}
