/*
 * Carries one hand-entered accounting resource in a request: its name, number, type name, type id
 * and remark, checked by Bean Validation annotations before the request is used. Getters and
 * setters are plain field access with no copying or trimming. The value-based equals and hashCode
 * read the five fields declared here through their getters and never consult BaseRequest, so two
 * requests that differ only in inherited state still count as equal and hash alike.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

public class ManualResourceDto extends BaseRequest {

  @ApiModelProperty("会计资料名称")
  @Size(max = 50, message = "名称长度不能大于50")
  private String resourceName;

  /**
   * The pattern accepts either the empty string or one or more ASCII letters and digits, so "AB12"
   * passes while "AB-12" or a string with spaces fails; a null number passes both this check and
   * the length check.
   */
  @ApiModelProperty("会计资料编号")
  @Pattern(regexp = "^$|^[A-Za-z0-9]+$", message = "只能输入英文和数字")
  @Size(max = 30, message = "编号长度不能大于30")
  private String resourceNo;

  @ApiModelProperty("会计资料类型名称")
  @NotBlank(message = "会计资料类型名称不能为空")
  private String resourceTypeName;

  /**
   * Only presence is checked: any Long, including zero or a negative value, passes validation.
   */
  @ApiModelProperty("会计资料类型id")
  @NotNull(message = "会计资料类型id不能为空")
  private Long resourceTypeId;

  @ApiModelProperty("备注")
  @Size(max = 200, message = "备注长度不能大于200")
  private String remark;

  public String getResourceName() {
    return resourceName;
  }

  public String getResourceNo() {
    return resourceNo;
  }

  public String getResourceTypeName() {
    return resourceTypeName;
  }

  public Long getResourceTypeId() {
    return resourceTypeId;
  }

  public String getRemark() {
    return remark;
  }

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }

  public void setResourceNo(String resourceNo) {
    this.resourceNo = resourceNo;
  }

  public void setResourceTypeName(String resourceTypeName) {
    this.resourceTypeName = resourceTypeName;
  }

  public void setResourceTypeId(Long resourceTypeId) {
    this.resourceTypeId = resourceTypeId;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ManualResourceDto)) {
      return false;
    }
    final ManualResourceDto other = (ManualResourceDto) o;
    // The other object's canEqual is asked so that a subclass overriding it can refuse equality
    // with a plain ManualResourceDto, which keeps equals symmetric in both directions.
    if (!other.canEqual((Object) this)) {
      return false;
    }
    final Object this$resourceName = this.getResourceName();
    final Object other$resourceName = other.getResourceName();
    // Each field is compared null-safely: two nulls match, a null against a non-null does not, and
    // otherwise String or Long equals decides.
    if (this$resourceName == null ? other$resourceName != null : !this$resourceName.equals(other$resourceName)) {
      return false;
    }
    final Object this$resourceNo = this.getResourceNo();
    final Object other$resourceNo = other.getResourceNo();
    if (this$resourceNo == null ? other$resourceNo != null : !this$resourceNo.equals(other$resourceNo)) {
      return false;
    }
    final Object this$resourceTypeName = this.getResourceTypeName();
    final Object other$resourceTypeName = other.getResourceTypeName();
    if (this$resourceTypeName == null ? other$resourceTypeName != null : !this$resourceTypeName.equals(other$resourceTypeName)) {
      return false;
    }
    final Object this$resourceTypeId = this.getResourceTypeId();
    final Object other$resourceTypeId = other.getResourceTypeId();
    if (this$resourceTypeId == null ? other$resourceTypeId != null : !this$resourceTypeId.equals(other$resourceTypeId)) {
      return false;
    }
    final Object this$remark = this.getRemark();
    final Object other$remark = other.getRemark();
    if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof ManualResourceDto;
  }

  @Override
  public int hashCode() {
    // The fields are folded in declaration order as result*59 + fieldHash, with 43 standing in for
    // a null field; with all five fields null the running value goes 102, 6061, 357642, 21100921
    // and ends at 1244954382.
    final int PRIME = 59;
    int result = 1;
    final Object $resourceName = this.getResourceName();
    result = result * PRIME + ($resourceName == null ? 43 : $resourceName.hashCode());
    final Object $resourceNo = this.getResourceNo();
    result = result * PRIME + ($resourceNo == null ? 43 : $resourceNo.hashCode());
    final Object $resourceTypeName = this.getResourceTypeName();
    result = result * PRIME + ($resourceTypeName == null ? 43 : $resourceTypeName.hashCode());
    final Object $resourceTypeId = this.getResourceTypeId();
    result = result * PRIME + ($resourceTypeId == null ? 43 : $resourceTypeId.hashCode());
    final Object $remark = this.getRemark();
    result = result * PRIME + ($remark == null ? 43 : $remark.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Null fields appear as the text null, so an empty DTO prints with every value shown as null.
    return "ManualResourceDto(resourceName=" + this.getResourceName() + ", resourceNo=" + this.getResourceNo() + ", resourceTypeName=" + this.getResourceTypeName() + ", resourceTypeId=" + this.getResourceTypeId() + ", remark=" + this.getRemark() + ")";
  }
}
