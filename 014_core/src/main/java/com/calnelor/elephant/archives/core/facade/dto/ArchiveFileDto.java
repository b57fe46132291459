package com.calnelor.elephant.archives.core.facade.dto;

import lombok.Data;

/**
 * ArchiveFileDto
 */
@Data
public class ArchiveFileDto {
}
