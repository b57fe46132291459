/*
 * Holds one route's settings as a mutable bean that Jackson reads and writes through the paired
 * getters and setters. It has no logic beyond storing values and printing them. Every flag and
 * number uses a wrapper type, so a field left unset stays null rather than false or zero, and
 * callers must check for null before unboxing. Beyond plain storage, it only adds toString and a
 * fixed date format on createTime.
 */
package com.calnelor.domain.route;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * There is no equals or hashCode override, so two instances with identical fields still count as
 * different keys in a HashSet. The hash field has no link to hashCode.
 */
public class RouteDto {

    /**
     * Builds one line of text from every field. Strings are wrapped in single quotes, so a null
     * name prints as 'null' inside quotes, while wrapper fields print a bare null. createTime goes
     * through Date.toString here, not the JSON pattern, and it sits between enableAutoscan and
     * hash rather than in declaration order.
     */
    @Override
    public String toString() {
        return "RouteDto{" +
                "routeId=" + routeId +
                ", appId=" + appId +
                ", routeName='" + routeName + '\'' +
                ", path='" + path + '\'' +
                ", url='" + url + '\'' +
                ", isStatic=" + isStatic +
                ", isExactMatch=" + isExactMatch +
                ", isOperator=" + isOperator +
                ", createUserId='" + createUserId + '\'' +
                ", createUserName='" + createUserName + '\'' +
                ", status=" + status +
                ", groupType='" + groupType + '\'' +
                ", billable=" + billable +
                ", skipAuthentication=" + skipAuthentication +
                ", skipAuthorization=" + skipAuthorization +
                ", enableAutoscan=" + enableAutoscan +
                ", createTime=" + createTime +
                ", hash=" + hash +
                ", timeout=" + timeout +
                ", forceAuthorize=" + forceAuthorize +
                '}';
    }

    /**
     * No setter checks or converts its argument; each one stores the reference as given, null
     * included.
     */
    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Named setIsStatic to pair with getIsStatic, so Jackson maps both to the JSON key isStatic
     * rather than static; renaming only one side would split the property in two. The same holds
     * for isExactMatch and isOperator.
     */
    public void setIsStatic(Boolean aStatic) {
        isStatic = aStatic;
    }

    public void setIsExactMatch(Boolean exactMatch) {
        isExactMatch = exactMatch;
    }

    public void setIsOperator(Boolean operator) {
        isOperator = operator;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    /**
     * Accepts any integer; nothing here limits status to the two values named in the field
     * comment.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setBillable(Boolean billable) {
        this.billable = billable;
    }

    public void setSkipAuthentication(Boolean skipAuthentication) {
        this.skipAuthentication = skipAuthentication;
    }

    public void setSkipAuthorization(Boolean skipAuthorization) {
        this.skipAuthorization = skipAuthorization;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setEnableAutoscan(Boolean enableAutoscan) {
        this.enableAutoscan = enableAutoscan;
    }

    public void setForceAuthorize(Boolean forceAuthorize) {
        this.forceAuthorize = forceAuthorize;
    }

    /**
     * With this pattern Jackson parses incoming text as year-month-day hour:minute:second at
     * GMT+08, so 08:00:00 becomes midnight UTC of the same day; text in any other form fails to
     * deserialize.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Both ids are wrappers and may be null; nothing in this class assigns them.
     */
    protected Long routeId;

    protected Long appId;

    /**
     * 路由名称
     */
    protected String routeName;

    /**
     * 访问路径
     */
    protected String path;

    /**
     * 跳转地址
     */
    protected String url;

    /**
     * 是否是静态文件
     */
    protected Boolean isStatic;

    /**
     * 是否精确匹配
     */
    protected Boolean isExactMatch;

    /**
     * 是否可删除
     */
    protected Boolean isOperator;

    /**
     * 创建人id
     */
    protected String createUserId;

    /**
     * 创建人名称
     */
    protected String createUserName;

    /**
     * 状态 0.无效  1.生效
     */
    protected Integer status;

    /**
     * 路由组
     */
    protected String groupType;

    /**
     * 是否需要计费
     */
    protected Boolean billable;

    /**
     * 是否跳过认证
     */
    protected Boolean skipAuthentication;

    /**
     * 是否跳过鉴权
     */
    protected Boolean skipAuthorization;

    /**
     * Hash标识
     */
    protected String hash;
    /**
     * 超时时间（毫秒）
     */
    protected Integer timeout;
    /**
     * 是否自动扫描路由信息(Rest, Context, AopContext)
     */
    protected Boolean enableAutoscan;
    /**
     * 强制权限标识
     */
    protected Boolean forceAuthorize;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    protected Date createTime;

    /**
     * Getters return the stored values directly. A Boolean getter can return null, so a check like
     * if (dto.getBillable()) throws NullPointerException when the flag was never set.
     */
    public Long getRouteId() {
        return routeId;
    }

    public Long getAppId() {
        return appId;
    }

    public String getRouteName() {
        return routeName;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getIsStatic() {
        return isStatic;
    }

    public Boolean getIsExactMatch() {
        return isExactMatch;
    }

    public Boolean getIsOperator() {
        return isOperator;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public Integer getStatus() {
        return status;
    }

    public String getGroupType() {
        return groupType;
    }

    public Boolean getBillable() {
        return billable;
    }

    public Boolean getSkipAuthentication() {
        return skipAuthentication;
    }

    public Boolean getSkipAuthorization() {
        return skipAuthorization;
    }

    public String getHash() {
        return hash;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Boolean getEnableAutoscan() {
        return enableAutoscan;
    }

    public Boolean getForceAuthorize() {
        return forceAuthorize;
    }

    /**
     * Returns the stored Date object itself, not a copy, so changing it through this reference
     * also changes the DTO.
     */
    public Date getCreateTime() {
        return createTime;
    }
}
