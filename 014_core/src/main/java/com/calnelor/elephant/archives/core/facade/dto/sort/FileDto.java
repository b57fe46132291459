/*
 * Names a stored file by key, name and extension.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import lombok.Data;

/**
 * FileDto
 */
@Data
public class FileDto {
    private String fileKey;
    private String fileName;
    private String fileExt;
}
