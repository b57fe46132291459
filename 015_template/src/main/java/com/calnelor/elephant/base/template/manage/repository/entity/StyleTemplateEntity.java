/*
 * Row of style_template, read and written through StyleTemplateDao; in updateById, null fields
 * mean "leave as is".
 */
package com.calnelor.elephant.base.template.manage.repository.entity;

/**
 * 风格模板，表 style_template
 */
@lombok.Data
@lombok.Builder(toBuilder = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class StyleTemplateEntity {

    /**
     * Null before insert; the generated key is written back into it after StyleTemplateDao.insert.
     */
    private Long id;

    /**
     * 模板编码
     */
    private String code;

    /**
     * 模板名称
     */
    private String name;

    /**
     * 版本号
     */
    private Integer version;

    /**
     * 模板类型
     */
    private String type;
}
