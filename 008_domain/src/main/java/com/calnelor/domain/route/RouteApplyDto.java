/*
 * Carries one gateway access application: target path and url, route name, matching and operator
 * flags, grouping, billing, authentication and authorization skip flags, hash, timeout, autoscan,
 * status, and the applicant's id, name and creation time. It is a plain bean with no equals,
 * hashCode or toString of its own, so instances compare by identity. The nested Fields class gives
 * each property name as a string.
 */
package com.calnelor.domain.route;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * 网关接入申请数据对象
 *
 */
public class RouteApplyDto {

    protected Long routeApplyId;
    /**
     * This is an Integer, whereas RouteDto stores appId as a Long, so copying between the two
     * needs a conversion and a null check.
     */
    protected Integer appId;
    protected String routeName;
    protected String path;
    protected String url;
    /**
     * These flags are Boolean wrappers, so each can be null as well as true or false when the
     * caller leaves it unset.
     */
    protected Boolean isStatic;
    protected Boolean isExactMatch;
    protected Boolean isOperator;
    protected String createUserId;
    protected String createUserName;
    protected Integer status;

    protected String groupType;
    protected Boolean billable;
    protected Boolean skipAuthentication;
    protected Boolean skipAuthorization;
    protected String hash;
    protected Integer timeout;
    protected Boolean enableAutoscan;

    /**
     * JSON text uses this pattern in GMT+08. No DateTimeFormat sits beside it, so this annotation
     * governs JSON only.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    protected Date createTime;

    public void setRouteApplyId(Long routeApplyId){this.routeApplyId = routeApplyId;}

    public void setAppId(Integer appId) {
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
     * Paired with getIsStatic, so the bean property is named isStatic, matching Fields.isStatic;
     * setIsExactMatch and setIsOperator follow the same pattern.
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

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setGroupType(String groupType){this.groupType=groupType;}

    public void setBillable(Boolean billable){this.billable=billable;}

    public void setSkipAuthentication(Boolean skipAuthentication){this.skipAuthentication=skipAuthentication;}

    public void setSkipAuthorization(Boolean skipAuthorization){this.skipAuthorization=skipAuthorization;}

    public void setHash(String hash){this.hash=hash;}

    public void setTimeout(Integer timeout){this.timeout=timeout;}

    public void setEnableAutoscan(Boolean enableAutoscan){this.enableAutoscan=enableAutoscan;}

    /**
     * Repeats the field's format so that reading JSON parses createTime with the same pattern and
     * zone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getRouteApplyId() {
        return routeApplyId;
    }

    public Integer getAppId() {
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

    public String getGroupType(){return groupType;}

    public Boolean getBillable(){return billable;}

    public Boolean getSkipAuthentication () {return skipAuthentication;}

    public Boolean getSkipAuthorization () {return skipAuthorization;}

    public String getHash(){return hash;}

    public Integer getTimeout(){return timeout;}

    public Boolean getEnableAutoscan(){return enableAutoscan;}

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Constant values equal the property names. The set mirrors RouteDto.Fields, except that this
     * class has routeApplyId where RouteDto has routeId and lacks the five keys RouteDto adds.
     */
    public static final class Fields {
        public static final String routeApplyId = "routeApplyId";
        public static final String appId = "appId";
        public static final String routeName = "routeName";
        public static final String path = "path";
        public static final String url = "url";
        public static final String isStatic = "isStatic";
        public static final String isExactMatch = "isExactMatch";
        public static final String isOperator = "isOperator";
        public static final String createUserId = "createUserId";
        public static final String createUserName = "createUserName";
        public static final String status = "status";

        public static final String groupType = "groupType";
        public static final String billable = "billable";
        public static final String skipAuthentication = "skipAuthentication";
        public static final String skipAuthorization = "skipAuthorization";
        public static final String hash = "hash";
        public static final String timeout = "timeout";
        public static final String enableAutoscan = "enableAutoscan";

        public static final String createTime = "createTime";

        private Fields() {
        }
    }
}
