/*
 * Mutable Jackson bean behind ITokenUser, holding the user's identity, tenant, contact details,
 * roles, resource codes and token. Field and setter annotations tie each property to JSON views.
 * View and TokenView cover most fields, loginId and tenantIds appear only under TokenView, and
 * resourceCodes uses TokenView.MockView. The three Long ids are written as strings. The token
 * field is never read or written as JSON, so it can only be set through setToken.
 */
package com.calnelor.tenant.security.token.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.calnelor.tenant.security.token.domain.view.TokenView;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * Unknown JSON properties are skipped when reading, and null fields are dropped when writing, so a
 * partly filled user serializes only the values that are set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenUser<R extends TokenRole> implements ITokenUser<R> {

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "用户ID")
    protected Long id;

    /**
     * Bound only to TokenView, so the login id is included when that view is active but not under
     * View alone.
     */
    @JsonView(TokenView.class)
    @ApiModelProperty(value = "登录id")
    protected String loginId;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "当前租户ID")
    protected Long tenantId;

    @JsonView({View.class, TokenView.class})
    protected String tenantCode;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "租户名称")
    protected String tenantName;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "登录账号id")
    protected Long accountId;

    /**
     * Kept apart from userName; the two properties differ only in letter case and hold separate
     * values.
     */
    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "登录用户名")
    protected String username;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "手机")
    protected String mobile;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "邮箱")
    protected String email;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "用户名称")
    protected String userName;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "用户code")
    protected String userCode;

    /**
     * Like loginId, the tenant id set is visible only under TokenView.
     */
    @JsonView(TokenView.class)
    @ApiModelProperty(value = "租户id集合")
    protected Set<Long> tenantIds;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "用户角色id集合")
    protected Set<R> roles;

    /**
     * Uses TokenView.MockView rather than TokenView, so whether a token view includes resource
     * codes depends on which view class is active.
     */
    @JsonView({View.class, TokenView.MockView.class})
    @ApiModelProperty(value = "资源码集合")
    protected Set<String> resourceCodes;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "过滤组织code集合")
    protected String modules;

    @JsonView({View.class, TokenView.class})
    @ApiModelProperty(value = "登录帐号")
    protected String loginName;

    /**
     * Excluded from JSON in both directions; the value comes only from setToken and is read back
     * through token().
     */
    @JsonIgnore
    @ApiModelProperty(value = "jwt token")
    protected String token;

    @Override
    public Set<Long> getTenantIds() {
        return this.tenantIds;
    }

    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getId() {
        return this.id;
    }

    @Override
    public String getLoginId() {
        return this.loginId;
    }

    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getTenantId() {
        return this.tenantId;
    }

    @Override
    public String getTenantCode() {
        return this.tenantCode;
    }

    @Override
    public String getTenantName() {
        return this.tenantName;
    }

    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getAccountId() {
        return this.accountId;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    @Override
    public String getMobile() {
        return this.mobile;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public String getUserCode() {
        return this.userCode;
    }

    @Override
    public Set<R> getRoles() {
        return this.roles;
    }

    @Override
    public Set<String> getResourceCodes() {
        return this.resourceCodes;
    }

    @Override
    public String getModules() {
        return this.modules;
    }

    /**
     * This setter and setUserName write different fields despite names that differ only in case,
     * so callers must pick the right one.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    @JsonIgnore
    public String token() {
        return this.token;
    }

    @Override
    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * Setter views repeat the field's views, which limits the views in which a view-aware reader
     * may fill the property.
     */
    @JsonView({View.class, TokenView.class})
    public void setId(Long id) {
        this.id = id;
    }

    @JsonView(TokenView.class)
    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    @JsonView({View.class, TokenView.class})
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @JsonView({View.class, TokenView.class})
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    @JsonView({View.class, TokenView.class})
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    @JsonView({View.class, TokenView.class})
    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    @JsonView({View.class, TokenView.class})
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @JsonView({View.class, TokenView.class})
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonView({View.class, TokenView.class})
    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    /**
     * Only TokenView reads may fill tenantIds, matching how the field is written.
     */
    @JsonView(TokenView.class)
    public void setTenantIds(Set<Long> tenantIds) {
        this.tenantIds = tenantIds;
    }

    @JsonView({View.class, TokenView.class})
    public void setRoles(Set<R> roles) {
        this.roles = roles;
    }

    /**
     * Resource codes are accepted only when View or TokenView.MockView is active, mirroring the
     * field.
     */
    @JsonView({View.class, TokenView.MockView.class})
    public void setResourceCodes(Set<String> resourceCodes) {
        this.resourceCodes = resourceCodes;
    }

    @JsonView({View.class, TokenView.class})
    public void setModules(String modules) {
        this.modules = modules;
    }

    /**
     * Ignored by Jackson, so the token never comes from JSON and must be attached after reading.
     */
    @JsonIgnore
    public void setToken(String token) {
        this.token = token;
    }
}
