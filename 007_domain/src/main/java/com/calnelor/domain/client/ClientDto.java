/*
 * Carries an OAuth2 client record: its identity, secret, application link, scope, grant type,
 * redirect target, flags, creation time and linked tenant ids. Jackson reads it through the
 * setters and writes it through the getters. The TokenView annotations mark the subset of
 * properties that belongs to the token view. The validation constraints take effect only when the
 * object is passed through a validator.
 */
package com.calnelor.domain.client;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.tenant.security.token.domain.view.TokenView;

import io.tordenor.oltu.oauth2.common.message.types.GrantType;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, and null properties are
 * left out of the output, so an unset field simply does not appear.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientDto {
    /**
     * Carries no constraint or view; under an active view it is written only if Jackson's default
     * view inclusion is on.
     */
    protected Long id;

    /**
     * 客户端id
     */
    @JsonView({TokenView.class})
    @ApiModelProperty(value = "clientId")
    @NotBlank(message = "clientId不能为空")
    protected String clientId;

    /**
     * 客户端密钥
     */
    @ApiModelProperty(value = "secret")
    @NotBlank(message = "secret不能为空")
    protected String secret;

    /**
     * 客户端名称
     */
    @JsonView({TokenView.class})
    @ApiModelProperty(value = "client名称")
    @NotBlank(message = "clientName不能为空")
    protected String clientName;

    /**
     * 前端应用id
     */
    @JsonView({TokenView.class})
    @ApiModelProperty(value = "appId")
    @NotNull(message = "appId不能为空")
    @Min(value = 1, message = "appId需要大于0")
    protected Integer appId;

    /**
     * 权限范围
     */
    @ApiModelProperty(value = "scope")
    protected String scope;

    /**
     * 认证类型
     *
     * @see GrantType
     */
    @ApiModelProperty(value = "grantType")
    protected GrantType grantType;

    /**
     * 跳转地址
     */
    @ApiModelProperty(value = "跳转地址")
    protected String redirectUri;

    /**
     * 扩展信息
     */
    @JsonView({TokenView.class})
    @ApiModelProperty(value = "扩展信息")
    protected String extension;

    /**
     * 状态
     */
    @ApiModelProperty(value = "状态")
    protected Boolean status;

    /**
     * 是否资源码检查
     */
    @ApiModelProperty(value = "资源码检查")
    protected Boolean resourceCheck;

    /**
     * 创建时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    @ApiModelProperty(value = "创建时间")
    protected Date createTime;

    /**
     * 关联租户id
     */
    @JsonView({TokenView.class})
    @ApiModelProperty(value = "关联租户id")
    protected List<Long> tenantIds;

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Repeats the field's view on the setter so that clientId is bound when reading with TokenView
     * active; the same pairing appears on clientName, appId, extension and tenantIds.
     */
    @JsonView({TokenView.class})
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Secret, scope, grantType, redirectUri, status and resourceCheck have no view, so they are
     * left out of TokenView output unless default view inclusion is enabled.
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    @JsonView({TokenView.class})
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    @JsonView({TokenView.class})
    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setGrantType(GrantType grantType) {
        this.grantType = grantType;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    @JsonView({TokenView.class})
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setResourceCheck(Boolean resourceCheck) {
        this.resourceCheck = resourceCheck;
    }

    /**
     * Written as yyyy-MM-dd HH:mm:ss in GMT+08, so an instant at midnight UTC appears with hour
     * 08, and a string read in that pattern is taken as GMT+08 time.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+08")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to it show through
     * getTenantIds.
     */
    @JsonView({TokenView.class})
    public void setTenantIds(List<Long> tenantIds) {
        this.tenantIds = tenantIds;
    }

    public Long getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }

    public String getClientName() {
        return clientName;
    }

    public Integer getAppId() {
        return appId;
    }

    public String getScope() {
        return scope;
    }

    public GrantType getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getExtension() {
        return extension;
    }

    public Boolean getStatus() {
        return status;
    }

    public Boolean getResourceCheck() {
        return resourceCheck;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public List<Long> getTenantIds() {
        return tenantIds;
    }
}
