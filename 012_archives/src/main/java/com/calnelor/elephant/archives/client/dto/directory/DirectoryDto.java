/*
 * Carries one directory: its id, number, name, order, use and the id of its parent directory.
 * Validation requires a non-blank number and name.
 */
package com.calnelor.elephant.archives.client.dto.directory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * id is a primitive long, so it becomes 0 when the field is not sent. parentId is a Long, so it
 * stays null.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class DirectoryDto extends BaseRequest {
    /**
     * 目录id
     */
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

    /**
     * 目录顺序
     */
    private String directoryOrder;

    /**
     * 用途
     */
    private String use;

    /**
     * 上级目录id
     */
    private Long parentId;
}
