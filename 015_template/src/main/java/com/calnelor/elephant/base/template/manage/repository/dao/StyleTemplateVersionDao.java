/*
 * MyBatis mapper for style_template_version, which holds one row per template keyed by
 * template_id. insert relies on the table's default for version, and updateById changes only the
 * non-null fields. The template_id = templateId assignment keeps the SET clause valid even when
 * every other field is null.
 */
package com.calnelor.elephant.base.template.manage.repository.dao;

import com.calnelor.elephant.base.template.manage.repository.entity.StyleTemplateVersionEntity;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 风格模板版本 style_template_version，以模板id为主键
 */
public interface StyleTemplateVersionDao {

    /**
     * 新增第一个版本，版本号取表的默认值1
     */
    @Insert("INSERT INTO style_template_version (template_id, template_code, template_bin) "
            + "VALUES (#{templateId}, #{templateCode}, #{templateBin})")
    int insert(StyleTemplateVersionEntity entity);

    /**
     * Returns null when the template has no version row.
     */
    @Select("SELECT template_id, template_code, version, template_bin FROM style_template_version WHERE template_id = #{templateId}")
    StyleTemplateVersionEntity selectById(@Param("templateId") Long templateId);

    /**
     * 按模板id修改，为null的字段不修改
     */
    @Update("<script>UPDATE style_template_version <set>template_id = #{templateId},"
            + "<if test=\"templateCode != null\">template_code = #{templateCode},</if>"
            + "<if test=\"version != null\">version = #{version},</if>"
            + "<if test=\"templateBin != null\">template_bin = #{templateBin},</if>"
            + "</set> WHERE template_id = #{templateId}</script>")
    int updateById(StyleTemplateVersionEntity entity);

    /**
     * The row is keyed by the template id, so this removes that template's only version row.
     */
    @Delete("DELETE FROM style_template_version WHERE template_id = #{templateId}")
    int deleteById(@Param("templateId") Long templateId);
}
