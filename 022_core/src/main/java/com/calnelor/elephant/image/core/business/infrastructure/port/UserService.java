/*
 * Looks up single users by tenant code or tenant ID plus user ID, and lists a tenant's users.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.domain.user.UserDto;

import java.util.List;

public interface UserService {
    UserDto getUser(String tenantCode, Long userId);

    /**
     * Both overloads accept null for the first argument, so a bare null literal there is ambiguous
     * and will not compile.
     */
    UserDto getUser(Long tenantId, Long userId);

    /**
     * 获取所有的userlist
     * @param tenantId
     * @return
     */
    List<UserDto> getAllUserList(Long tenantId);
}
