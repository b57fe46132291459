/*
 * Start request for an inventory flow that carries only a workflow number on top of the inherited
 * base request fields.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 盘点启动参数
 */
@Data
@ApiModel(description = "流程信息")
public class InventoryFlowStartDto extends BaseRequest {

  @ApiModelProperty(("流程号"))
  @NotBlank(message = "流程号不能为空")
  private String workflowNo;
}
