/*
 * Describes the signed-in user carried with a token: identity, tenant, contact details, roles,
 * resource codes and the raw token string, each exposed as a getter with a Swagger description.
 * Implementations only supply the data. The two default methods derive flags from it: isAdmin
 * reads getRoles and isMock reads getLoginId. The token accessor is marked to be left out of
 * Jackson output.
 */
package com.calnelor.tenant.security.token.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public interface ITokenUser<R extends IRole> extends Serializable {
    @ApiModelProperty(value = "用户ID")
    Long getId();

    @ApiModelProperty(value = "租户ID")
    Long getTenantId();

    @ApiModelProperty(value = "登录账号id")
    Long getAccountId();

    @ApiModelProperty(value = "用户code")
    String getUserCode();

    @ApiModelProperty(value = "租户id集合")
    Set<Long> getTenantIds();

    @ApiModelProperty(value = "租户编码")
    String getTenantCode();

    @ApiModelProperty(value = "租户名称")
    String getTenantName();

    @ApiModelProperty(value = "登录用户名")
    String getUsername();

    @ApiModelProperty(value = "手机")
    String getMobile();

    @ApiModelProperty(value = "邮箱")
    String getEmail();

    @ApiModelProperty(value = "用户名称")
    String getUserName();

    @JsonIgnore
    @ApiModelProperty(value = "jwt token")
    String token();

    @ApiModelProperty(value = "用户角色集合")
    Set<R> getRoles();

    @ApiModelProperty(value = "登录id")
    String getLoginId();

    @ApiModelProperty(value = "模块名称集合")
    String getModules();

    @ApiModelProperty(value = "用户资源码集合")
    Set<String> getResourceCodes();

    @ApiModelProperty(value = "登录帐号")
    String getLoginName();

    @ApiModelProperty(value = "是否是超级管理员")
    default boolean isAdmin() {
        // A null or empty role set gives false without streaming. Otherwise any role with a
        // non-null id equal to 1 makes the user an admin; the null check comes first because
        // comparing with 1L unboxes the Long.
        if (getRoles() != null && !getRoles().isEmpty()) {
            return getRoles().stream().anyMatch(r -> r.getId() != null && r.getId() == 1L);
        }
        return false;
    }

    @ApiModelProperty(value = "是否是模拟账号")
    default boolean isMock() {
        // The login id is trimmed before the prefix test, so " mock_abc" counts as mock, while
        // "xmock_abc" or a blank id does not.
        return StringUtils.isNotBlank(this.getLoginId()) && this.getLoginId().trim().startsWith("mock_");
    }
}
