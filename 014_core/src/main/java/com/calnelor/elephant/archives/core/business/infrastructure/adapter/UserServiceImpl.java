/*
 * Adapts the user-center Feign clients into user, organisation and role lookups for this
 * application, plus a service-account token request. The dependencies are optional injections, so
 * any of them may be null when no such bean exists. Most lookups log exceptions and return null on
 * either a failure or a code other than UserCenterResponse.OK. getRoleInfo and
 * getLoginUserRoleInfo throw instead. The login-user methods read the current user from
 * UserInfoHolder and reuse the tenant and user id lookups.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.SecureSettings;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.TokenRequest;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.TokenResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserAppService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.feign.tenant.user.RoleFeignClient;
import com.calnelor.feign.tenant.user.UserFeignClient;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.tenant.security.token.domain.IRole;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired(required = false)
    private SecureSettings secureSettings;

    @Autowired(required = false)
    private UserFeignClient userFeignClient;

    @Autowired(required = false)
    private com.calnelor.feign.global.user.UserFeignClient globalUserFeignClient;

    @Autowired(required = false)
    private RoleFeignClient roleFeignClient;

    @Autowired(required = false)
    private UserAppService userAppService;

    /**
     * Requests a token using the username and password from SecureSettings.
     */
    @Override
    public TokenResponse loginWithSecure() {
        TokenResponse response;
        try {
            response = userAppService.getToken(new TokenRequest(secureSettings.getUsername(), secureSettings.getPassword()));
            log.info("获取用户中心Token config domain:{} request:{} response:{}", secureSettings.getDomain(), secureSettings.getUsername(), JsonUtils.toJsonString(response));
            // The condition passed is true when the returned code is not 1, and the message
            // carries the user center's own reason.
            ValidateUtils.checkArgument(response.getCode() != 1, "用户信息校验失败:" + response.getMessage());
        } catch (Exception e) {
            log.error("获取用户中心Token失败 请求:{}", secureSettings.getUsername());
            ValidateUtils.throwMessage("获取用户中心Token失败:" + e.getMessage());
            // Null is returned only if throwMessage returns normally.
            return null;
        }
        return response;
    }

    /**
     * Filters by tenant code and role code through the global user client.
     */
    @Override
    public List<UserDto> getUsersByRoleCode(String tenantCode, String roleCode) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantCode(tenantCode);
        query.setRoleCode(roleCode);
        try {
            log.info("用户中心 tenantCode:{} roleCode:{} 查询请求", tenantCode, roleCode);
            // Only the first page of 50 is fetched, so at most 50 users are returned.
            ResponseEntity<Page<UserDto>> responseEntity = globalUserFeignClient.page(query, PageRequest.of(0, 50));

            if (!UserCenterResponse.OK.equals(responseEntity.getCode())) {
                // A non-OK code and an exception both give null, so callers cannot tell them
                // apart.
                return null;
            }
            return responseEntity.getResult().getContent();
        } catch (Exception e) {
            log.error("用户中心 租户:{} 通过角色:{} 获取用户异常", tenantCode, roleCode, e);
        }
        return null;
    }

    /**
     * Same as the tenant-code overload, but filters by tenant id.
     */
    @Override
    public List<UserDto> getUsersByRoleCode(Long tenantId, String roleCode) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setRoleCode(roleCode);
        try {
            log.info("用户中心 tenantId:{} roleCode:{} 查询请求", tenantId, roleCode);
            ResponseEntity<Page<UserDto>> responseEntity = globalUserFeignClient.page(query, PageRequest.of(0, 50));

            if (!UserCenterResponse.OK.equals(responseEntity.getCode())) {
                return null;
            }
            return responseEntity.getResult().getContent();
        } catch (Exception e) {
            log.error("用户中心 租户:{} 通过角色:{} 获取用户异常", tenantId, roleCode, e);
        }
        return null;
    }

    /**
     * Queries the tenant-scoped user client with the tenant id passed separately from the query,
     * which filters by user code only.
     */
    @Override
    public UserDto getUser(String userCode, Long tenantId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserCode(userCode);

        try {
            log.info("用户中心 userCode:{} tenantId:{} 查询请求", userCode, tenantId);
            ResponseEntity<Page<UserDto>> responseEntity = userFeignClient.page(tenantId, query, PageRequest.of(1, 1));
            boolean success = UserCenterResponse.OK.equals(responseEntity.getCode());
            log.info("用户中心 userCode:{} tenantId:{} 查询返回: {} {}", userCode, tenantId, success, responseEntity.getMessage());

            if (!UserCenterResponse.OK.equals(responseEntity.getCode())) {
                return null;
            }

            // Takes the first user of the returned page, or null when the page is empty.
            Optional<UserDto> userOptional = responseEntity.getResult().get().findFirst();

            return userOptional.orElse(null);
        } catch (Exception e) {
            log.error("用户中心 userCode:{} tenantId:{} 查询异常", userCode, tenantId, e);
        }
        return null;
    }

    /**
     * Same flow as the user-code overload, but filters by user id.
     */
    @Override
    public UserDto getUser(Long userId, Long tenantId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);

        try {
            log.info("用户中心 userId:{} tenantId:{} 查询请求", userId, tenantId);
            ResponseEntity<Page<UserDto>> responseEntity = userFeignClient.page(tenantId, query, PageRequest.of(1, 1));
            boolean success = UserCenterResponse.OK.equals(responseEntity.getCode());
            log.info("用户中心 userId:{} tenantId:{} 查询返回: {} {}", userId, tenantId, success, responseEntity.getMessage());

            if (!UserCenterResponse.OK.equals(responseEntity.getCode())) {
                return null;
            }

            Optional<UserDto> userOptional = responseEntity.getResult().get().findFirst();

            return userOptional.orElse(null);
        } catch (Exception e) {
            log.error("用户中心 userCode:{} tenantId:{} 查询异常", userId, tenantId, e);
        }
        return null;
    }

    /**
     * Returns the raw response without checking its code; only an exception gives null.
     */
    @Override
    public ResponseEntity getUserAndOrg(Long tenantId, Long userId) {
        try {
            return userFeignClient.info(tenantId, userId, null, null, 16);
        } catch (Exception e) {
            log.error("用户中心:{} {} 查询异常", userId, tenantId, e);
        }
        return null;
    }

    /**
     * Null means the call failed or the code was not OK. Otherwise the user's current
     * organisations are returned as the user center sent them.
     */
    @Override
    public Set<Org> getUserOrg(Long tenantId, Long userId) {
        ResponseEntity<UserDto> entity = getUserAndOrg(tenantId, userId);
        if (null == entity || !UserCenterResponse.OK.equals(entity.getCode())) {
            return null;
        }
        UserDto userDto = entity.getResult();
        return userDto.getCurrentOrgs();
    }

    /**
     * Uses the tenant and user id of the user held by UserInfoHolder.
     */
    @Override
    public Set<Org> getLoginUserOrg() {
        IAuthorizedUser user = UserInfoHolder.get();
        return getUserOrg(user.getTenantId(), user.getId());
    }

    /**
     * Unlike the user lookups, a non-OK code throws ApplicationException instead of returning
     * null.
     */
    @Override
    public RoleDto getRoleInfo(Long tenantId, Long roleId) {
        ResponseEntity<RoleDto> entity = roleFeignClient.info(tenantId, roleId);
        if (!UserCenterResponse.OK.equals(entity.getCode())) {
            throw new ApplicationException("调用用户中心失败：" + entity.getMessage());
        }
        return entity.getResult();
    }

    /**
     * Roles from other tenants are skipped, and a null role set gives an empty result.
     */
    @Override
    public Set<RoleDto> getLoginUserRoleInfo() {
        IAuthorizedUser user = UserInfoHolder.get();
        Set<IRole> roles = user.getRoles();
        // Each remaining role costs one remote call through getRoleInfo, so one failed lookup
        // aborts the whole set, and equal RoleDto values collapse into one.
        return Optional.ofNullable(roles).orElse(SetUtils.emptySet())
                .stream().filter(r -> r.getTenantId().equals(user.getTenantId()))
                .map(a -> getRoleInfo(user.getTenantId(), a.getId())).collect(Collectors.toSet());
    }

}
