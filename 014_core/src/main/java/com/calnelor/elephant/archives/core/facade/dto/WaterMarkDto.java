/*
 * Adds a watermark flag to the file watermark request; equals and hashCode include the parent's
 * fields.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class WaterMarkDto extends FileWaterMarkRequest {
    /**
     * Defaults to false, so the field is non-null unless set to null explicitly.
     */
    @ApiModelProperty("是否添加水印")
    @NotNull
    private Boolean fileWarterMark = false;
}
