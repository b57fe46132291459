/*
 * Holds shared string constants: configuration keys, a cache key for the account data type
 * configuration, and a system name.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.constants;

public class ConfigKeyConstants {

    public static final String CONFIG_SYSNTE_DEFAULT="archives.system.default";

    public static final String SYSTEM_NAME="系统";
    public static final String CACHE_LOCAL="cache.local";
    public static final String CACHE_KEY_CONFIG_ACCOUNT_DATA_TYPE = "config_account_data_type";
}
