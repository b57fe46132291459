/*
 * Request for adding manual resources to a voucher. Its equals and hashCode compare only the
 * fields declared here and ignore those inherited from ManualResourceDto.
 */
package com.calnelor.elephant.archives.core.facade.dto.sort;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 添加手工资料
 */
@ApiModel(description = "添加手工资料")
@Data
@EqualsAndHashCode(callSuper = false)
public class AddManualResourceDto extends ManualResourceDto {

    @ApiModelProperty("凭证id")
    @NotNull(message = "凭证id不能为空")
    private Long voucherId;

    /**
     * This field has no constraint, so a null value passes validation.
     */
    @ApiModelProperty("前一位资料id")
    private Long previousId;

    @ApiModelProperty("文件key")
    @NotEmpty(message = "文件key为空")
    @Valid
    private List<FileDto> files;
}
