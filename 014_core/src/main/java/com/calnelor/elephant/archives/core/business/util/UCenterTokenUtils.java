/*
 * Builds the audit field maps that entity writes carry, filling tenant, user and timestamp fields
 * from the current user in UserInfoHolder. Inserts get create, update and tenant fields, while
 * updates get only update and tenant fields. Both start from an UltramanSystemField bean that
 * BeanUtils.convertJSON turns into a map, and attachUserInfo merges the insert map into a caller's
 * entity.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;

public final class UCenterTokenUtils {

    /**
     * attach user info to entity
     */
    public static Map<String, Object> attachUserInfo(Map<String, Object> entity) {
        // Changes and returns the same map; any entity key that matches an audit key is
        // overwritten by putAll.
        entity.putAll(getAddMap(UserInfoHolder.get()));
        return entity;
    }

    /**
     * get ultraman system add map
     */
    public static Map<String, Object> getAddMap() {
        return getAddMap(UserInfoHolder.get());
    }

    /**
     * With a null user only the two timestamps are set, both read from the current clock in
     * milliseconds.
     */
    public static Map<String, Object> getAddMap(IAuthorizedUser authorizedUser) {
        UltramanSystemField ultramanSystemField = new UltramanSystemField();
        ultramanSystemField.setCreateTime(System.currentTimeMillis());
        ultramanSystemField.setUpdateTime(System.currentTimeMillis());

        // Tenant id and code are copied even when null, but account id and user name are copied
        // only when present, so a missing value leaves the bean's own default in place.
        if (null != authorizedUser) {
            ultramanSystemField.setTenantId(authorizedUser.getTenantId());
            ultramanSystemField.setTenantCode(authorizedUser.getTenantCode());
            if (authorizedUser.getAccountId() != null) {
                ultramanSystemField.setCreateUserId(authorizedUser.getAccountId());
            }
            if (authorizedUser.getUserName() != null) {
                ultramanSystemField.setCreateUserName(authorizedUser.getUserName());
            }
            if (authorizedUser.getAccountId() != null) {
                ultramanSystemField.setUpdateUserId(authorizedUser.getAccountId());
            }
            if (authorizedUser.getUserName() != null) {
                ultramanSystemField.setUpdateUserName(authorizedUser.getUserName());
            }
        }
        return BeanUtils.convertJSON(ultramanSystemField);
    }

    /**
     * get ultraman system update map
     */
    public static Map<String, Object> getUpdateMap() {
        // Unlike getAddMap, the user fields here are copied even when null, and no create time is
        // set.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        UltramanSystemField ultramanSystemField = new UltramanSystemField();
        ultramanSystemField.setUpdateTime(System.currentTimeMillis());
        if (null != authorizedUser) {
            ultramanSystemField.setUpdateUserId(authorizedUser.getAccountId());
            ultramanSystemField.setTenantId(authorizedUser.getTenantId());
            ultramanSystemField.setTenantCode(authorizedUser.getTenantCode());
            ultramanSystemField.setUpdateUserName(authorizedUser.getUserName());
        }
        // The converted map is copied into a new HashMap, so the removals below act on a map this
        // method owns.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.putAll(BeanUtils.convertJSON(ultramanSystemField));
        // Drops the create-side keys by their snake_case names, leaving the update time, update
        // user and tenant entries; remove ignores a key the map does not hold.
        resultMap.remove("create_time");
        resultMap.remove("create_user_id");
        resultMap.remove("create_user_name");
        return resultMap;
    }

    /**
     * Throws even when called by reflection, which keeps the class static-only.
     */
    private UCenterTokenUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
