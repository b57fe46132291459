/*
 * Describes the administrator of one tenant: the tenant id, three account identifiers (domain,
 * email and phone), a display name and a user id. Every field and setter sits in the base Jackson
 * view, so the whole object is written and read whenever it is nested in a TenantDto under that
 * view.
 */
package com.calnelor.domain.tenant;

import com.fasterxml.jackson.annotation.JsonView;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * No equals or hashCode is defined, so two managers with identical fields stay distinct in sets
 * and maps.
 */
@ApiModel("租户管理员")
public class TenantManagerDto {

    /**
     * tenantId is stored apart from the enclosing TenantDto's id. Nothing here checks that the two
     * agree.
     */
    @JsonView(View.class)
    @ApiModelProperty("租户id")
    protected Long tenantId;

    @JsonView(View.class)
    @ApiModelProperty("域账号")
    protected String account;

    @JsonView(View.class)
    @ApiModelProperty("邮箱账号")
    protected String emailAccount;

    @JsonView(View.class)
    @ApiModelProperty("手机账号")
    protected String phoneAccount;

    @JsonView(View.class)
    @ApiModelProperty("姓名")
    protected String name;

    @JsonView(View.class)
    @ApiModelProperty("userId")
    protected Long userId;

    public Long getTenantId() {
        return tenantId;
    }

    public String getAccount() {
        return account;
    }

    public String getEmailAccount() {
        return emailAccount;
    }

    public String getPhoneAccount() {
        return phoneAccount;
    }

    public String getName() {
        return name;
    }

    public Long getUserId() {
        return userId;
    }

    @JsonView(View.class)
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @JsonView(View.class)
    public void setAccount(String account) {
        this.account = account;
    }

    @JsonView(View.class)
    public void setEmailAccount(String emailAccount) {
        this.emailAccount = emailAccount;
    }

    @JsonView(View.class)
    public void setPhoneAccount(String phoneAccount) {
        this.phoneAccount = phoneAccount;
    }

    @JsonView(View.class)
    public void setName(String name) {
        this.name = name;
    }

    @JsonView(View.class)
    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
