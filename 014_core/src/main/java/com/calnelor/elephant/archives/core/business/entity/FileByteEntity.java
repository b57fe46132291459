/*
 * Carries a file's content bytes, its length, name and type, and a preview flag.
 */
package com.calnelor.elephant.archives.core.business.entity;

import lombok.Data;

/**
 * FileByteEntity
 */
@Data
public class FileByteEntity {
    private boolean preview;
    private Long fileLength;
    private byte[] bytes;
    private String fileName;
    private String fileType;
}
