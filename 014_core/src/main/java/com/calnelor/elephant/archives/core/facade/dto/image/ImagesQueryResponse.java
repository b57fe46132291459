/*
 * Response that pairs one page of archive images with a set of archive type strings; Lombok
 * supplies both an empty constructor and an all-fields constructor.
 */
package com.calnelor.elephant.archives.core.facade.dto.image;

import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class ImagesQueryResponse {

  @ApiModelProperty("所有image集合")
  private Page<ArchiveImageDto> imageDtos;

  /**
   * A Set, so each type string appears at most once.
   */
  private Set<String> archivesTypes;
}
