/*
 * Pairs one parent archive entity with its child entries; the builder or the constructor sets both
 * at once.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * RelationDto
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelationDto {
    private ArchivesEntityDto parent;
    private List<ArchivesRelationChildDto> children;
}
