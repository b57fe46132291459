/*
 * MyBatis mapper for the style_template table: it inserts, updates by id, deletes by id, looks a
 * template up by code and pages through fuzzy matches on code and name. listPageCount and listPage
 * share one WHERE clause, so the total always matches the rows being paged. listPage takes a row
 * offset, so a 1-based page p of size s starts at offset (p-1)*s, for example offset 20 for page 3
 * of size 10.
 */
package com.calnelor.elephant.base.template.manage.repository.dao;

import com.calnelor.elephant.base.template.manage.repository.entity.StyleTemplateEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 风格模板 style_template
 */
public interface StyleTemplateDao {

    /**
     * <where> drops the leading AND and leaves out the clause entirely when both filters are null
     * or empty; each filter matches a substring, so code "ab" matches "xabz".
     */
    String PAGE_WHERE = "<where>"
            + "<if test=\"code != null and code != ''\">AND code LIKE CONCAT('%', #{code}, '%')</if>"
            + "<if test=\"name != null and name != ''\">AND name LIKE CONCAT('%', #{name}, '%')</if>"
            + "</where>";

    /**
     * 新增，生成的id写回实体
     */
    @Insert("INSERT INTO style_template (code, name, version, type) VALUES (#{code}, #{name}, #{version}, #{type})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(StyleTemplateEntity entity);

    /**
     * 按id修改，为null的字段不修改（只升级文件时全为null，id = id 使语句仍然成立）
     */
    @Update("<script>UPDATE style_template <set>id = #{id},"
            + "<if test=\"code != null\">code = #{code},</if>"
            + "<if test=\"name != null\">name = #{name},</if>"
            + "<if test=\"version != null\">version = #{version},</if>"
            + "<if test=\"type != null\">type = #{type},</if>"
            + "</set> WHERE id = #{id}</script>")
    int updateById(StyleTemplateEntity entity);

    /**
     * Removes only the template row; its style_template_version row is deleted separately through
     * StyleTemplateVersionDao.deleteById.
     */
    @Delete("DELETE FROM style_template WHERE id = #{id}")
    int deleteById(@Param("id") Long id);

    /**
     * Returns null when no row has the code; because the method returns a single entity, MyBatis
     * throws when more than one row matches.
     */
    @Select("SELECT id, code, name, version, type FROM style_template WHERE code = #{code}")
    StyleTemplateEntity selectByCode(@Param("code") String code);

    /**
     * 按编码、名称模糊查询的总条数
     */
    @Select("<script>SELECT COUNT(*) FROM style_template " + PAGE_WHERE + "</script>")
    Long listPageCount(@Param("code") String code, @Param("name") String name);

    /**
     * 按编码、名称模糊查询的一页，新的在前
     */
    @Select("<script>SELECT id, code, name, version, type FROM style_template " + PAGE_WHERE
            + " ORDER BY id DESC LIMIT #{offset}, #{pageSize}</script>")
    List<StyleTemplateEntity> listPage(@Param("code") String code, @Param("name") String name,
                                       @Param("offset") int offset, @Param("pageSize") int pageSize);
}
