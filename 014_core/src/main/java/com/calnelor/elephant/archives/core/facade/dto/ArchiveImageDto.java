/*
 * Describes one image of an archive entity, with its URL, extension and exception records. Lombok
 * adds a builder and both a no-argument and an all-argument constructor.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ArchiveImageDto
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArchiveImageDto {
    private Long entityId;
    private String entityType;
    private String imgUrl;
    private String fileExt;
    private Long id;
    private List<ArchiveExceptionInfo> exceptionList;
}
