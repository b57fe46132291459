/*
 * Port for user-center lookups: a secured login that returns a token, users by role code (keyed by
 * tenant code or tenant id), single users by code or id, a user's organizations and roles, and the
 * same data for the logged-in user.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.TokenResponse;
import com.calnelor.tenant.security.core.domain.Org;

import java.util.List;
import java.util.Set;

public interface UserService {

    TokenResponse loginWithSecure();

    List<UserDto> getUsersByRoleCode(String roleCode, String tenantCode);

    List<UserDto> getUsersByRoleCode(Long tenantId, String roleCode);

    UserDto getUser(String userCode, Long tenantCode);

    UserDto getUser(Long tenantCode, Long id);

    ResponseEntity getUserAndOrg(Long id, Long tenantId);

    Set<Org> getUserOrg(Long id, Long tenantId);

    Set<Org> getLoginUserOrg();

    RoleDto getRoleInfo(Long tenantId, Long roleId);

    Set<RoleDto> getLoginUserRoleInfo();

}
