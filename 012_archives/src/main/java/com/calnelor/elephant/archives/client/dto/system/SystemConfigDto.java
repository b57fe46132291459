/*
 * Holds archive system configuration values as a plain Lombok data object; two fields carry
 * Swagger descriptions for generated API docs.
 */
package com.calnelor.elephant.archives.client.dto.system;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field here.
 */
@Data
public class SystemConfigDto {

    /**
     * 唯一标志
     */
    private String repeatField;

    /**
     * 归档账期
     */
    private Long term;

    /**
     * 提交方式
     */
    private String submitType;

    @ApiModelProperty(value = "可以下载源文件票种")
    private String downloadInvoiceType;

    private String expFlag;

    /**
     * 卷内连续
     */
    private String volumnContinuative;

    /**
     * 位置号连续
     */
    private String locationNoContinuative;

    /**
     * 位置顺序连续
     */
    private String locationOrderContinuative;

    /**
     * Kept as a single string; nothing in this class parses or checks it.
     */
    @ApiModelProperty(value = "开启的审批流代码")
    private String bpmCode;
}
