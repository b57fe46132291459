/*
 * Shared string constants for cache-related names. CACHE_MANAGER_REDIS and DEFAULT_REDIS are read
 * by CacheUtil, as a bean name and as a fallback config key.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.adapter.cache;

public class CacheKeys {

    public static final String DING_USER_INFO = "ding_user_info";

    public static final String UC_DING_AUTH_TOKEN = "uc_ding_auth_token";

    public static final String CACHE_MANAGER_REDIS = "redissonCacheManager";

    public static final String KEY_GEN_WITH_USER_ID = "keyGeneratorWithUserId";

    /**
     * 已报销提醒
     */
    public static final String  REPORT_REIMBURSED = "report_reimbursed";

    /**
     * 未报销提醒
     */
    public static final String  REPORT_NOT_REIMBURSED = "report_not_reimbursed";

    /**
     * Key of the fallback Redisson config that getRedisConfig creates and reloadConfig falls back
     * to.
     */
    public static final String DEFAULT_REDIS = "default";

    public static final String TOPIC_CACHE_REMOVED = "topic_cache_removed";
}
