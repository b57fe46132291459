/*
 * Holds one gateway route: its path and target url, static, exact-match and operator flags,
 * grouping, billing and auth-skip flags, hash, timeout, autoscan, forceAuthorize, allowClientId,
 * contact, contactTeam, healthPath, status and creator data. It shares most properties with
 * RouteApplyDto but keys on routeId and stores appId as a Long. toString gives a one-line text
 * form, and the nested Fields class names each property as a string. No equals or hashCode is
 * defined, so instances compare by identity.
 */
package com.calnelor.domain.route;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * 网关路由数据对象
 *
 */
public class RouteDto {

    protected Long routeId;
    protected Long appId;
    protected String routeName;
    protected String path;
    protected String url;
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
    protected Boolean forceAuthorize;
    protected Boolean allowClientId;
    protected String contact;
    protected String contactTeam;
    protected String healthPath;

    /**
     * JSON text for createTime uses this pattern in GMT+08, and the setter carries the same
     * annotation for reading.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    protected Date createTime;

    /**
     * Concatenates the fields in a fixed order, and a null field prints as the word null, e.g.
     * contact=null. Some strings are wrapped in single quotes and some are not: routeName "a"
     * prints as routeName='a', while healthPath "/h" prints as healthPath=/h. createTime uses
     * Date.toString rather than the JSON pattern. hash and allowClientId are left out, so a new
     * field appears here only if it is added by hand.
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
                ", groupType='" + groupType + '\'' +
                ", billable=" + billable +
                ", skipAuthentication=" + skipAuthentication +
                ", skipAuthorization=" + skipAuthorization +
                ", enableAutoscan=" + enableAutoscan +
                ", timeout=" + timeout +
                ", forceAuthorize=" + forceAuthorize +
                ", healthPath=" + healthPath +
                ", contact=" + contact +
                ", status=" + status +
                ", contactTeam=" + contactTeam +
                ", createUserId='" + createUserId + '\'' +
                ", createUserName='" + createUserName + '\'' +
                ", createTime=" + createTime +
                '}';
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    /**
     * This is a Long, unlike the Integer appId of RouteApplyDto, so values copied across need
     * conversion.
     */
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
     * Paired with getIsStatic, so the bean property is isStatic; isExactMatch and isOperator
     * follow the same naming.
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
     * forceAuthorize, allowClientId, contact, contactTeam and healthPath exist only on this class,
     * so a RouteApplyDto has no value to supply for them.
     */
    public void setForceAuthorize(Boolean forceAuthorize){this.forceAuthorize=forceAuthorize;}

    public void setAllowClientId(Boolean allowClientId) {this.allowClientId=allowClientId;}

    public void setContact(String contact){this.contact=contact;}

    public void setContactTeam(String contactTeam){this.contactTeam=contactTeam;}

    public void setHealthPath(String healthPath){this.healthPath=healthPath;}

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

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

    public String getGroupType(){return groupType;}

    public Boolean getBillable(){return billable;}

    public Boolean getSkipAuthentication () {return skipAuthentication;}

    public Boolean getSkipAuthorization () {return skipAuthorization;}

    public String getHash(){return hash;}

    public Integer getTimeout(){return timeout;}

    public Boolean getEnableAutoscan(){return enableAutoscan;}

    public Boolean getForceAuthorize (){return forceAuthorize;}

    public Boolean getAllowClientId (){return allowClientId;}

    public String getContact(){return contact;}

    public String getContactTeam(){return contactTeam;}

    public String getHealthPath(){return healthPath;}

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Each constant's value equals its property's name, so keys built from these strings stay in
     * step with the bean properties only while the names match.
     */
    public static final class Fields {
        public static final String routeId = "routeId";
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
        public static final String forceAuthorize = "forceAuthorize";
        public static final String allowClientId = "allowClientId";
        public static final String contact = "contact";
        public static final String contactTeam = "contactTeam";
        public static final String healthPath = "healthPath";

        public static final String createTime = "createTime";

        private Fields() {
        }
    }
}
