package com.calnelor.elephant.base.template.manage.repository.entity;

/**
 * 风格模板的当前版本文件，表 style_template_version，一个模板一行
 */
@lombok.Data
@lombok.Builder(toBuilder = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class StyleTemplateVersionEntity {

    /**
     * 模板id
     */
    private Long templateId;

    /**
     * 模板编码
     */
    private String templateCode;

    /**
     * 版本号
     */
    private Integer version;

    /**
     * 压缩后的模板文件
     */
    private byte[] templateBin;
}
