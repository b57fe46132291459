/*
 * Inventory process payload whose checks depend on the validation group the caller selects.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 盘点过程信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "盘点过程信息")
public class InventoryProcessDto extends BaseRequest {

  @NotBlank(message = "流程号不能为空")
  private String workflowNo;

  @NotNull(message = "档案室不能为空")
  private Long warehouseId;

  @NotNull(message = "库位不能为空")
  private Long locationId;

  /**
   * Checked only when validation names the AddVolume group, while the ungrouped constraints belong
   * to the Default group and are skipped by a call that names only AddVolume.
   */
  @NotBlank(message = "分册号不能为空", groups = {InventoryProcessDto.AddVolume.class})
  private String volumeNo;

  /**
   * Marker used only as a validation group.
   */
  public interface AddVolume {

  }

}
