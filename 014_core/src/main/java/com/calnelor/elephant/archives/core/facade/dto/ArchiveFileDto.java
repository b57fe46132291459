/*
 * Holds one file's name, extension, uploader name, upload time and URL.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import lombok.Data;

/**
 * ArchiveFileDto
 */
@Data
public class ArchiveFileDto {
    private String fileExt;
    private String fileName;
    private String userName;
    private Long uploadTime;
    private String fileUrl;
}
