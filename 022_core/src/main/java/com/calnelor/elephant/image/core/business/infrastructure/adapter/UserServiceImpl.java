/*
 * Reads users from the user-center Feign client: one user by code or by id, or every active user
 * of a tenant, page by page. Each method is wrapped by Spring's @Cacheable with its own cache
 * name, so a user code and a numeric id with the same text cannot share an entry. Only a response
 * code of "1" counts as success.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.image.core.business.infrastructure.port.UserService;
import com.calnelor.feign.tenant.user.UserFeignClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * @description: 用户中心相关service
 */
@Component
@AllArgsConstructor
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    private final UserFeignClient userFeignClient;


    /**
     * 根据用户编号获取用户信息
     *
     * @param userCode 用户编号
     * @param tenantId 租户id
     * @return 用户信息
     */
    @Override
    @Cacheable(cacheNames = "imagev2:getUserByCode",
            key = "#root.args[0]+':'+#root.args[1]",
            unless = "#result == null")
    public UserDto getUser(String userCode, Long tenantId) {
        // The cache key is userCode:tenantId, e.g. U1:7. A null result, from a failed call or no
        // match, is not cached, so the query is repeated next time.
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserCode(userCode);

        // Any exception from the call or from reading the response is logged and turned into null
        // instead of propagating.
        try {
            log.info("用户中心:{} {} 查询请求", userCode, tenantId);
            ResponseEntity<Page<UserDto>> responseEntity =
                    userFeignClient.page(tenantId, query, PageRequest.of(1, 1));
            boolean success = "1".equals(responseEntity.getCode());
            log.info("用户中心:{} {} 查询返回: {} {}", userCode, tenantId, success, responseEntity.getMessage());
            if (!success) {
                return null;
            }

            Optional<UserDto> userOptional = responseEntity.getResult().get().findFirst();
            return userOptional.orElse(null);
        } catch (Exception e) {
            log.error("用户中心:{} {} 查询异常", userCode, tenantId, e);
            return null;
        }
    }

    /**
     * 根据用户ID获取用户信息
     *
     * @param id       用户ID编号
     * @param tenantId 租户id
     * @return 用户信息
     */
    @Override
    @Cacheable(cacheNames = "imagev2:getUserById",
            key = "#root.args[0]+':'+#root.args[1]",
            unless = "#result == null")
    public UserDto getUser(Long id, Long tenantId) {
        // The cache key is id:tenantId. As with the code lookup, every failure yields null, which
        // is never cached.
        try {
            log.info("用户中心:{} {} 查询请求", id, tenantId);
            ResponseEntity<UserDto> responseEntity =
                    userFeignClient.info(tenantId, id, null, null, 0);
            boolean success = "1".equals(responseEntity.getCode());
            log.info("用户中心:{} {} 查询返回: {} {}", id, tenantId, success, responseEntity.getMessage());
            if (!success) {
                return null;
            }
            return responseEntity.getResult();
        } catch (Exception e) {
            log.error("用户中心:{} {} 查询异常", id, tenantId, e);
            return null;
        }
    }

    /**
     * @description 根据租户ID查询获取所有用户中心接口
     * @return userDtoList 用户列表
     */
    @Override
    @Cacheable(cacheNames = "imagev2:getAllUserList", key = "#root.args[0]", unless = "#result == null")
    public List<UserDto> getAllUserList(Long tenantId) {
        // Exceptions here are not caught and reach the caller. The method never returns null, so
        // every result is cached under the tenant id, including the empty list returned when the
        // first page fails.
        List<UserDto> userList = new ArrayList<>();
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setStatus(1);

        // Pages are numbered from 1 and hold up to 1000 users; the first response also supplies
        // the total page count.
        Pageable pageRequest = PageRequest.of(1, 1000);
        ResponseEntity<Page<UserDto>> responseEntity = userFeignClient.page(tenantId, query, pageRequest);

        boolean success = "1".equals(responseEntity.getCode());
        if(!success || Objects.isNull(responseEntity.getResult())){
            return Collections.emptyList();
        }

        int totalPages = responseEntity.getResult().getTotalPages();
        List<UserDto> collectList = responseEntity.getResult().get().collect(Collectors.toList());
        userList.addAll(collectList);

        // Fetches the remaining pages in order; with 2500 users totalPages is 3, so pages 2 and 3
        // are requested. A page that fails or has no result is skipped, and the list is returned
        // without those users.
        for (int i = 2; i <= totalPages; i++) {
            pageRequest = PageRequest.of(i, 1000);
            ResponseEntity<Page<UserDto>> responseEntityPage = userFeignClient.page(tenantId, query, pageRequest);
            boolean successPage = "1".equals(responseEntityPage.getCode());
            if(!successPage || Objects.isNull(responseEntityPage.getResult())){
                continue;
            }
            collectList = responseEntityPage.getResult().get().collect(Collectors.toList());
            userList.addAll(collectList);
        }
        return userList;
    }

}
