/*
 * Edit request for a directory, whose constraints take effect only when Bean Validation runs on
 * it.
 */
package com.calnelor.elephant.archives.core.facade.dto.directory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Positive;

import lombok.Data;

@Data
public class DirectoryEditCommand extends BaseRequest {

  @Positive
  private long id;

  @NotBlank(message = "目录编号不能为空")
  private String directoryNo;

  @NotBlank(message = "目录名称不能为空")
  private String directoryName;
}
