/*
 * Holds the form fields for adding or updating a template; Lombok generates the accessors, and it
 * carries only id, code and name, never file content.
 */
package com.calnelor.elephant.base.template.manage.view.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 模板新增、修改参数
 */
@lombok.Data
@ApiModel("模板参数")
public class StyleTemplateParam {

    @ApiModelProperty("模板id，修改时必填")
    private Long id;

    @ApiModelProperty("模板编码")
    private String code;

    @ApiModelProperty("模板名称")
    private String name;
}
