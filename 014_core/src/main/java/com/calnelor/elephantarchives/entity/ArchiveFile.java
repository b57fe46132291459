/*
 * Stored file attached to an entity by id and type, with sequence, name, extension, key and URL,
 * encryption and dump details, and upload time. Lombok setters return this, and OQSMaps maps the
 * record to and from a map.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity archiveFile of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ArchiveFile {
    private String encryptionStatus;
    private Long entityId;
    private String entityType;
    private String fileUrl;
    private Long id;
    /**
     * Boxed Long that is null when unset; nothing here enforces uniqueness or order among the
     * files of one entity.
     */
    private Long sequence;
    private String userName;
    private String cipher;
    private String dumpCipher;
    private String dumpFlag;
    private String dumpOssKey;
    private String dumpOssUrl;
    private String encryptionMethod;
    private String fileExt;
    private String fileKey;
    private String fileName;
    private LocalDateTime uploadTime;
    private Long tenantId;
    private String tenantCode;
    private LocalDateTime createTime;

    public static ArchiveFile fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ArchiveFile());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ArchiveFile.class);
    }
}
