/*
 * Carries a request to detach manual resources from one voucher: the voucher id and the list of
 * ids to remove, both required by validation. Equality and hashing use only these two fields, and
 * the list is compared and hashed through its own equals and hashCode.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@ApiModel(description = "移除手工资料")
public class RemoveManualResourceDto extends BaseRequest {

  @ApiModelProperty("凭证id")
  @NotNull(message = "凭证id不能为空")
  private Long voucherId;

  @ApiModelProperty("移除Id")
  @NotEmpty(message = "移除Id不能为空")
  private List<Long> removeIds;

  public Long getVoucherId() {
    return voucherId;
  }

  public List<Long> getRemoveIds() {
    return removeIds;
  }

  public void setVoucherId(Long voucherId) {
    this.voucherId = voucherId;
  }

  public void setRemoveIds(List<Long> removeIds) {
    this.removeIds = removeIds;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof RemoveManualResourceDto)) {
      return false;
    }
    final RemoveManualResourceDto other = (RemoveManualResourceDto) o;
    if (!other.canEqual((Object) this)) {
      return false;
    }
    final Object this$voucherId = this.getVoucherId();
    final Object other$voucherId = other.getVoucherId();
    if (this$voucherId == null ? other$voucherId != null : !this$voucherId.equals(other$voucherId)) {
      return false;
    }
    final Object this$removeIds = this.getRemoveIds();
    final Object other$removeIds = other.getRemoveIds();
    // List equality is order-sensitive, so removeIds [1, 2] and [2, 1] make two otherwise
    // identical requests unequal.
    if (this$removeIds == null ? other$removeIds != null : !this$removeIds.equals(other$removeIds)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof RemoveManualResourceDto;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $voucherId = this.getVoucherId();
    // With both fields null the hash is (1*59+43)*59+43 = 6061; because the list's hash is read at
    // call time, changing its contents after the DTO is put in a hash-based collection changes
    // this value.
    result = result * PRIME + ($voucherId == null ? 43 : $voucherId.hashCode());
    final Object $removeIds = this.getRemoveIds();
    result = result * PRIME + ($removeIds == null ? 43 : $removeIds.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "RemoveManualResourceDto(voucherId=" + this.getVoucherId() + ", removeIds=" + this.getRemoveIds() + ")";
  }
}
