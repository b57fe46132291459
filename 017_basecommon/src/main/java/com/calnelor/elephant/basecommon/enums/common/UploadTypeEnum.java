package com.calnelor.elephant.basecommon.enums.common;

/**
 * 文件存储方式，按配置 filestorage.updateType 的名称取值
 */
public enum UploadTypeEnum {
    /**
     * Resolved by constant name, so the configured value must match exactly, for example MINIO.
     */
    FTP, OSS, MINIO, PAAS
}
