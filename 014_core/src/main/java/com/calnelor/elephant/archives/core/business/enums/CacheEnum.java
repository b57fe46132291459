/*
 * Names the per-tenant cache keys for the one-click electronic filing and paper receiving jobs.
 * Each constant's getKey appends the current tenant id to its value, and fromValueAbsolute maps a
 * stored value back to its constant.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Arrays;

public enum CacheEnum implements IEnumValue<String> {

    LOCK_BATCH_PROGRESS_ELECTRON("lock_batch_progress_electron", "电子档案一键归档") {
        @Override
        public String getKey() {
            return getKeyByTenantId();
        }
    },    // 同一租户同一时间只能有一个归档任务

    BATCH_PROGRESS_ELECTRON_COUNT("batch_progress_electron_count", "电子档案一键归档计数") {
        @Override
        public String getKey() {
            return getKeyByTenantId();
        }
    },     // 归档任务总量

    LOCK_BATCH_PROGRESS_PAPER("lock_batch_progress_paper", "纸质档案一键接收") {
        @Override
        public String getKey() {
            return getKeyByTenantId();
        }
    },        // 同一租户同一时间只能有一个接收任务

    BATCH_PROGRESS_PAPER_COUNT("batch_progress_paper_count", "纸质档案一键接收计数") {
        @Override
        public String getKey() {
            return getKeyByTenantId();
        }
    },        // 接收任务总量

    ;

    private String value;
    private String desc;

    CacheEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }


    /**
     * Every constant implements this with getKeyByTenantId, so keys for different tenant ids never
     * collide.
     */
    public abstract String getKey();


    /**
     * Throws BusinessException for any value that matches no constant, null included.
     */
    public static CacheEnum fromValueAbsolute(String value) {
        return Arrays.stream(values())
                .filter(t -> t.getValue().equals(value)).findFirst()
                .orElseThrow(() -> new BusinessException("无效缓存类型：" + value));
    }


    /**
     * Reads the tenant from UserInfoHolder, so it needs a current user; for tenant 42,
     * LOCK_BATCH_PROGRESS_PAPER yields lock_batch_progress_paper_42.
     */
    public String getKeyByTenantId() {
        return getValue() + "_" + UserInfoHolder.get().getTenantId();
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
