/*
 * A MyBatis Generator plugin that gives each generated mapper two extra queries, selectByEntity
 * and countByEntity, which filter on the non-null properties of a request object instead of an
 * example criteria object. The client hooks add the interface methods whenever the generator
 * builds selectByExample (without BLOBs) and countByExample for a table. The SQL map hooks build
 * the matching select elements and park them in two fields. sqlMapDocumentGenerated then appends
 * the parked elements to the mapper XML, and initialized clears them for each table, so within one
 * table the element hooks must run before the document hook.
 */
package com.calnelor.elephant.basecommon.plugin;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.IntrospectedTable;
import org.mybatis.generator.api.PluginAdapter;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.api.dom.java.Interface;
import org.mybatis.generator.api.dom.java.Method;
import org.mybatis.generator.api.dom.java.Parameter;
import org.mybatis.generator.api.dom.xml.Attribute;
import org.mybatis.generator.api.dom.xml.Document;
import org.mybatis.generator.api.dom.xml.TextElement;
import org.mybatis.generator.api.dom.xml.XmlElement;
import org.mybatis.generator.codegen.mybatis3.ListUtilities;
import org.mybatis.generator.codegen.mybatis3.MyBatis3FormattingUtilities;
import org.mybatis.generator.internal.util.StringUtility;

public class SelectByEntityPlugin extends PluginAdapter {
	public static final String METHOD_SELECT_BY_ENTITY = "selectByEntity";
	public static final String METHOD_COUNT_BY_ENTITY = "countByEntity";
	
	/**
	 * These hold the elements built by the SQL map hooks until the mapper document exists; null
	 * means the matching example element was not generated for the current table.
	 */
	private XmlElement selectByEntityEle;
	private XmlElement countByEntityEle;

	@Override
	public void initialized(IntrospectedTable introspectedTable) {
		// Clearing here stops a table without selectByExample or countByExample from receiving
		// elements built for the previous table.
		super.initialized(introspectedTable);
		selectByEntityEle = null;
		countByEntityEle = null;
	}
	

	@Override
	public boolean validate(List<String> warnings) {
		// The plugin reads no configuration properties, so it never rejects its setup.
		return true;
	}

	/**
	 * This runs when the generator emits selectByExample without BLOBs, so selectByEntity appears
	 * only in mappers that also get that method.
	 */
	@Override
	public boolean clientSelectByExampleWithoutBLOBsMethodGenerated(Method method, Interface interfaze,
			IntrospectedTable introspectedTable) {
		//List<Model> selectByEntity(PageRequest request);
		Method selectByEntityMethod = new Method(METHOD_SELECT_BY_ENTITY);
		// The return type is List parameterised by the table's base record type, for example
		// List<Order> for an Order model.
		FullyQualifiedJavaType returnType = FullyQualifiedJavaType.getNewListInstance();
		FullyQualifiedJavaType listType = new FullyQualifiedJavaType(introspectedTable.getBaseRecordType());
		returnType.addTypeArgument(listType);
		selectByEntityMethod.setReturnType(returnType);
		
		// The parameter type is given by its fully qualified name, so it is added to the interface
		// imports below.
		Parameter requestParam = new Parameter(new FullyQualifiedJavaType(PageRequest.class.getTypeName()), "request"); 
		selectByEntityMethod.addParameter(requestParam);
		context.getCommentGenerator().addGeneralMethodComment(selectByEntityMethod,introspectedTable);
		
		// A TreeSet drops duplicates before the imports are added; both the List type and its
		// element type are included so the generated interface compiles.
		Set<FullyQualifiedJavaType> importTypes = new TreeSet<>();
        importTypes.add(selectByEntityMethod.getReturnType().get());
        importTypes.addAll(selectByEntityMethod.getReturnType().get().getTypeArguments());
        importTypes.add(requestParam.getType());
        importTypes.addAll(requestParam.getType().getTypeArguments());
        interfaze.addImportedTypes(importTypes);
        
        interfaze.getMethods().add(selectByEntityMethod);
		// PluginAdapter returns true here, so the original selectByExample method is still
		// generated alongside the new one.
		return super.clientSelectByExampleWithoutBLOBsMethodGenerated(method, interfaze, introspectedTable);
	}
	
	@Override
	public boolean clientCountByExampleMethodGenerated(Method method, Interface interfaze,
			IntrospectedTable introspectedTable) {
		//long countByEntity(BaseRequest request);
		Method countByEntityMethod = new Method(METHOD_COUNT_BY_ENTITY);
		// This is a primitive long; the XML element declares java.lang.Long as the result, which
		// MyBatis unboxes into it.
		countByEntityMethod.setReturnType(new FullyQualifiedJavaType("long"));
		
		Parameter requestParam = new Parameter(new FullyQualifiedJavaType(BaseRequest.class.getTypeName()), "request"); 
		countByEntityMethod.addParameter(requestParam);
		context.getCommentGenerator().addGeneralMethodComment(countByEntityMethod,introspectedTable);
		
		// Only the request type needs importing, because long is primitive.
		Set<FullyQualifiedJavaType> importTypes = new TreeSet<>();
        importTypes.add(requestParam.getType());
        importTypes.addAll(requestParam.getType().getTypeArguments());
        interfaze.addImportedTypes(importTypes);
        
        interfaze.getMethods().add(countByEntityMethod);
        
		return super.clientCountByExampleMethodGenerated(method, interfaze, introspectedTable);
	}

	/**
	 * Builds the XML for selectByEntity from the table's base column list and base result map, so
	 * rows map to the same record type as selectByExample.
	 */
	@Override
	public boolean sqlMapSelectByExampleWithoutBLOBsElementGenerated(XmlElement element,
			IntrospectedTable introspectedTable) {
		XmlElement selectByEntityElement = new XmlElement("select");
        context.getCommentGenerator().addComment(selectByEntityElement);

        selectByEntityElement.addAttribute(new Attribute("id", METHOD_SELECT_BY_ENTITY));
        selectByEntityElement.addAttribute(new Attribute("resultMap", introspectedTable.getBaseResultMapId()));
        selectByEntityElement.addAttribute(new Attribute("parameterType", PageRequest.class.getTypeName()));
        selectByEntityElement.addElement(new TextElement("select"));

        StringBuilder sb = new StringBuilder();
        // When the table configuration sets a select-by-example query id, that id is selected as a
        // literal QUERYID column ahead of the base columns.
        if (StringUtility.stringHasValue(introspectedTable.getSelectByExampleQueryId())) {
            sb.append('\'');
            sb.append(introspectedTable.getSelectByExampleQueryId());
            sb.append("' as QUERYID,");
            selectByEntityElement.addElement(new TextElement(sb.toString()));
        }
        XmlElement queryInclude = new XmlElement("include");
        queryInclude.addAttribute(new Attribute("refid", introspectedTable
                .getBaseColumnListId()));
        selectByEntityElement.addElement(queryInclude);

        // The builder is reused; setLength(0) empties it before each new fragment.
        sb.setLength(0);
        sb.append("from ");
        sb.append(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime());
        selectByEntityElement.addElement(new TextElement(sb.toString()));
        
        // The trim removes the leading and from the first condition that survives. If no condition
        // is included, the where element emits nothing and every row is returned.
        XmlElement whereElement = new XmlElement("where");
        selectByEntityElement.addElement(whereElement);
        XmlElement dynamicElement = new XmlElement("trim");
        dynamicElement.addAttribute(new Attribute("prefixOverrides","and"));
        whereElement.addElement(dynamicElement);
        // Generated-always columns are left out of the filter; every other column becomes an if
        // element that tests the request property of the same name.
        for (IntrospectedColumn introspectedColumn :
                ListUtilities.removeGeneratedAlwaysColumns(introspectedTable.getAllColumns())) {
        	
        	sb.setLength(0);
            sb.append(introspectedColumn.getJavaProperty());
            sb.append(" != null");
            // String columns also skip empty strings, so a blank value does not filter. For a
            // string column user_name with property userName, the test is userName != null and
            // userName != '' and the body is and user_name = #{userName,jdbcType=VARCHAR}.
            if (introspectedColumn.isStringColumn()) {
                sb.append(" and ");
                sb.append(introspectedColumn.getJavaProperty());
                sb.append(" != ''");
            }
            XmlElement isNotNullElement = new XmlElement("if");
            isNotNullElement.addAttribute(new Attribute("test", sb.toString()));
            dynamicElement.addElement(isNotNullElement);

            sb.setLength(0);
            sb.append("and ");
            sb.append(MyBatis3FormattingUtilities.getAliasedEscapedColumnName(introspectedColumn));
            sb.append(" = ");
            sb.append(MyBatis3FormattingUtilities.getParameterClause(introspectedColumn));
            isNotNullElement.addElement(new TextElement(sb.toString()));
        	
        }
        //order by
        XmlElement orderElement = new XmlElement("if");
        // orderByClause is spliced in with ${}, so its text goes into the SQL unchanged instead of
        // being bound as a parameter.
        orderElement.addAttribute(new Attribute("test", "orderByClause != null"));
        orderElement.addElement(new TextElement("order by ${orderByClause}"));
        selectByEntityElement.addElement(orderElement);
        //页码
        XmlElement pageElement = new XmlElement("if");
        // Paging applies only when rows is set. With rows 10 and offset 20, the offset branch
        // emits limit 20, 10, which skips 20 rows and returns up to 10.
        pageElement.addAttribute(new Attribute("test", "rows != null"));
        
        XmlElement offsetYElement = new XmlElement("if");
        offsetYElement.addAttribute(new Attribute("test", "offset != null"));
        offsetYElement.addElement(new TextElement("limit ${offset}, ${rows}"));
        pageElement.addElement(offsetYElement);
        
        // When the request has no pageNo, a plain row cap is emitted, for example limit 10 for
        // rows 10.
        XmlElement offsetNElement = new XmlElement("if");
        offsetNElement.addAttribute(new Attribute("test", "pageNo == null"));
        offsetNElement.addElement(new TextElement("limit ${rows}"));
        pageElement.addElement(offsetNElement);
        
        selectByEntityElement.addElement(pageElement);
        
        // The new select is parked rather than added to element, because element is the
        // selectByExample node; the document hook appends it to the root later.
        selectByEntityEle = selectByEntityElement;
        
		return super.sqlMapSelectByExampleWithoutBLOBsElementGenerated(element, introspectedTable);
	}
	
	/**
	 * Builds countByEntity with the same filter as selectByEntity but no ordering or paging, so
	 * its count matches the unpaged result set.
	 */
	@Override
	public boolean sqlMapCountByExampleElementGenerated(XmlElement element, IntrospectedTable introspectedTable) {
		XmlElement countByEntityElement = new XmlElement("select");
        context.getCommentGenerator().addComment(countByEntityElement);

        countByEntityElement.addAttribute(new Attribute("id", METHOD_COUNT_BY_ENTITY));
        // resultType is used instead of a result map because the query returns one count value.
        countByEntityElement.addAttribute(new Attribute("resultType", "java.lang.Long"));
        countByEntityElement.addAttribute(new Attribute("parameterType", BaseRequest.class.getTypeName()));

        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from ");
        sb.append(introspectedTable.getAliasedFullyQualifiedTableNameAtRuntime());
        countByEntityElement.addElement(new TextElement(sb.toString()));
        
        XmlElement whereElement = new XmlElement("where");
        countByEntityElement.addElement(whereElement);
        XmlElement dynamicElement = new XmlElement("trim");
        dynamicElement.addAttribute(new Attribute("prefixOverrides","and"));
        whereElement.addElement(dynamicElement);
        for (IntrospectedColumn introspectedColumn :
                ListUtilities.removeGeneratedAlwaysColumns(introspectedTable.getAllColumns())) {
        	
        	sb.setLength(0);
            sb.append(introspectedColumn.getJavaProperty());
            sb.append(" != null");
            if (introspectedColumn.isStringColumn()) {
                sb.append(" and ");
                sb.append(introspectedColumn.getJavaProperty());
                sb.append(" != ''");
            }
            XmlElement isNotNullElement = new XmlElement("if");
            isNotNullElement.addAttribute(new Attribute("test", sb.toString()));
            dynamicElement.addElement(isNotNullElement);

            sb.setLength(0);
            sb.append("and ");
            sb.append(MyBatis3FormattingUtilities.getAliasedEscapedColumnName(introspectedColumn));
            sb.append(" = ");
            sb.append(MyBatis3FormattingUtilities.getParameterClause(introspectedColumn));
            isNotNullElement.addElement(new TextElement(sb.toString()));
        	
        }
        
        countByEntityEle = countByEntityElement;
        
		return super.sqlMapCountByExampleElementGenerated(element, introspectedTable);
	}

	@Override
	public boolean sqlMapDocumentGenerated(Document document, IntrospectedTable introspectedTable) {
		// Each parked element first goes through the plugin chain's select and count example hooks
		// and is added to the document root only when that chain returns true.
		if (selectByEntityEle != null) {
            if (context.getPlugins().sqlMapSelectByExampleWithoutBLOBsElementGenerated(selectByEntityEle, introspectedTable)) {
                document.getRootElement().addElement(selectByEntityEle);
            }
		}
		if (countByEntityEle != null) {
            if (context.getPlugins().sqlMapCountByExampleElementGenerated(countByEntityEle, introspectedTable)) {
                document.getRootElement().addElement(countByEntityEle);
            }
		}
		return super.sqlMapDocumentGenerated(document, introspectedTable);
	}
	
}
