/*
 * Wraps one child ArchivesEntityDto with a material status string, with Lombok accessors and both
 * empty and full constructors.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArchivesRelationChildDto {
    private ArchivesEntityDto child;

    private String materialStatus;
}
