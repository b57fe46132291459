/*
 * A MyBatis Generator plugin that annotates generated model classes, but only for the MyBatis3
 * runtime. Each base record class gets a @TableInfo annotation naming its table and its primary
 * key columns and properties. Each model field gets a @Description built from the column remarks,
 * plus @NoCompare when its property is one of the listed audit fields.
 */
package com.calnelor.elephant.basecommon.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.Plugin;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.Field;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.TopLevelClass;

/**
 * 自动生成表信息到注解
 * 
 *@based on mybatis plugin
 */
public class TableInfoAnnotationPlugin extends PluginAdapter {
	//不需要比较的字段
	public static final List<String> noCompareFields = Arrays.asList("createUserId", "createUserName", "createTime", 
			"updateUserId", "updateUserName", "updateTime");
	
	
	@Override
	public boolean validate(List<String> warnings) {
		return true;
	}
	
	@Override
	public boolean modelBaseRecordClassGenerated(TopLevelClass topLevelClass, IntrospectedTable introspectedTable) {
		if (introspectedTable.getTargetRuntime() == IntrospectedTable.TargetRuntime.MYBATIS3) {
			topLevelClass.addImportedType(new FullyQualifiedJavaType("com.calnelor.elephant.basecommon.annotation.TableInfo"));
			//@TableInfo(tableName="", keyName="", keyFieldName = "")
			StringBuilder sb = new StringBuilder("@TableInfo(");
			// Composite keys are joined with commas in key order. For example, key columns id and
			// org_id with properties id and orgId give keyName="id,org_id" and
			// keyFieldName="id,orgId"; a table without a primary key gives empty strings.
			sb
			  .append("tableName=\"").append(introspectedTable.getFullyQualifiedTableNameAtRuntime()).append("\", ")
			  .append("keyName=\"").append(StringUtils.join(introspectedTable.getPrimaryKeyColumns().stream().map(IntrospectedColumn::getActualColumnName).collect(Collectors.toList()), ",")).append("\", ")
			  .append("keyFieldName=\"").append(StringUtils.join(introspectedTable.getPrimaryKeyColumns().stream().map(IntrospectedColumn::getJavaProperty).collect(Collectors.toList()), ",")).append("\")");
			topLevelClass.addAnnotation(sb.toString());
		}
		// Returning true keeps the class generated for every runtime; only the annotation depends
		// on the MyBatis3 check.
		return true;
	}
	
	@Override
	public boolean modelFieldGenerated(Field field, TopLevelClass topLevelClass, IntrospectedColumn introspectedColumn,
			IntrospectedTable introspectedTable, Plugin.ModelClassType modelClassType) {
		if (introspectedTable.getTargetRuntime() == IntrospectedTable.TargetRuntime.MYBATIS3) {
			topLevelClass.addImportedType(new FullyQualifiedJavaType("com.calnelor.elephant.basecommon.annotation.Description"));
			topLevelClass.addImportedType(new FullyQualifiedJavaType("com.calnelor.elephant.basecommon.annotation.NoCompare"));
			//@Description("注释")
			//@NoCompare
			StringBuilder sb = new StringBuilder("@Description(\"");
			// Null remarks become an empty string, which gives @Description("").
			String remarks = StringUtils.defaultString(introspectedColumn.getRemarks());
			remarks = remarks.replaceAll("[\t\r\n]", "");
			// Double quotes become single quotes so a remark cannot end the annotation's string
			// literal early.
			remarks = remarks.replaceAll("\"", "'");
			// Only the text before the first space, comma, colon or opening parenthesis, ASCII or
			// full-width, is kept; a remark of Status (0 off, 1 on) becomes Status.
			remarks = remarks.split("[ ,，：:\\(（]")[0];
			sb.append(remarks).append("\")");
			field.addAnnotation(sb.toString());
			//增加不需要比较的内容
			if(noCompareFields.contains(introspectedColumn.getJavaProperty())) {
				// Matching uses the Java property name, so a field whose property is createTime
				// gets @NoCompare whatever its SQL column is called.
				field.addAnnotation("@NoCompare");
			}
		}
		return true;
	}
	
}
