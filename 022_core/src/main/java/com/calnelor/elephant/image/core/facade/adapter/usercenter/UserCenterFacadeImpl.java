/*
 * Adapts the tenant and user ports to the facade contract. Callers can look up a tenant by code or
 * by id, a user by id or by code within a tenant, and all users in a tenant. Each method is one
 * delegation, and the only shared state is the two injected services.
 */
package com.calnelor.elephant.image.core.facade.adapter.usercenter;

import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.image.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.image.core.business.infrastructure.port.UserService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserCenterFacadeImpl implements UserCenterFacade {

    private static final Logger log = LoggerFactory.getLogger(UserCenterFacadeImpl.class);

    private final TenantService tenantService;
    private final UserService userService;

    @Override
    public Optional<TenantDto> getTenantByTenantCode(String tenantCode) {
       // The port already yields an Optional, so it is passed through unchanged.
       return tenantService.getTenantByTenantCode(tenantCode);
    }

    @Override
    public Optional<TenantDto> getTenantByTenantId(long tenantId) {
        // A null from the port becomes Optional.empty() instead of reaching the caller.
        return Optional.ofNullable(tenantService.getTenantByTenantId(tenantId));
    }

    @Override
    public Optional<UserDto> getUserById(final Long staffId, final Long tenantId) {
        // Both user lookups use the same overloaded port method, which is chosen by whether the
        // first argument is a Long id or a String code.
        return Optional.ofNullable(userService.getUser(staffId,tenantId));
    }

    @Override
    public Optional<UserDto> getUserByUserCode(String staffCode, Long tenantId) {
        return Optional.ofNullable(userService.getUser(staffCode,tenantId));
    }


    @Override
    public List<UserDto> getAllUserList(Long tenantId) {
        // The list comes straight from the port, with no null check here.
        return userService.getAllUserList(tenantId);
    }

    public UserCenterFacadeImpl(TenantService tenantService, UserService userService){
        this.tenantService = tenantService;
        this.userService = userService;
    }
}
