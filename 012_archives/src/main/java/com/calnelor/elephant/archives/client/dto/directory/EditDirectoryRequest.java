/*
 * Carries the edits for an existing directory: its id and the new number and name, all three
 * checked by Bean Validation.
 */
package com.calnelor.elephant.archives.client.dto.directory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Positive;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class EditDirectoryRequest extends BaseRequest {
    @Positive
    private long id;

    /**
     * 目录编号
     */
    @NotBlank
    @ApiModelProperty(value = "目录编号")
    private String directoryNo;

    /**
     * 目录名称
     */
    @NotBlank
    @ApiModelProperty(value = "目录名称")
    private String directoryName;
}
