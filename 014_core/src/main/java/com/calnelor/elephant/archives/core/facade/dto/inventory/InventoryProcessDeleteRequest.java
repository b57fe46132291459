/*
 * Delete request for an inventory process entry; equals and hashCode include the BaseRequest
 * fields, and the warehouse and location ids arrive as strings.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 盘点删除参数
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "盘点过程删除参数")
public class InventoryProcessDeleteRequest extends BaseRequest {

  @NotBlank(message = "流程号不能为空")
  private String workflowNo;

  @NotBlank(message = "类型不能为空")
  private String type;

  /**
   * The only unconstrained field here, so it may be null or blank.
   */
  private String volumeNo;

  @NotBlank(message = "档案室不能为空")
  private String warehouseId;

  @NotBlank(message = "库位不能为空")
  private String locationId;
}
