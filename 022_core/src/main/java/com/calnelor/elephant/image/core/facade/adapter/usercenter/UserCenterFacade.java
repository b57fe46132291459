package com.calnelor.elephant.image.core.facade.adapter.usercenter;

import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.user.UserDto;

import java.util.List;
import java.util.Optional;

/**
 * Tenant and user lookups in the user center. Single lookups return an empty Optional instead of
 * null when nothing is found.
 */
public interface UserCenterFacade {

    /**
     * Unlike the other lookups, the implementation passes the tenant service's Optional through
     * without wrapping it.
     */
    Optional<TenantDto> getTenantByTenantCode(String tenantCode);

    /**
     * 获取租户信息
     *
     * @param tenantId tenant Id
     * @return tenant信息
     */
    Optional<TenantDto> getTenantByTenantId(long tenantId);
    /**
     * 获取用户信息
     *
     * @param staffId staffId
     * @param tenantId tenantId
     * @return 用户信息
     */
    Optional<UserDto> getUserById(Long staffId, Long tenantId);

    /**
     * 获取用户信息
     *
     * @param staffCode staffCode
     * @param tenantId tenantId
     * @return 用户信息
     */
    Optional<UserDto> getUserByUserCode(String staffCode, Long tenantId);

    /**
     * 获取租户内用户信息
     * @param tenantId tenant Id
     * @return 用户列表
     */
    List<UserDto> getAllUserList(final Long tenantId);
}
