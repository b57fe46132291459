/*
 * Names the kinds of report template the engine understands, each with a short type code and a
 * description.
 */
package com.calnelor.elephant.base.template.engine.common.enums;

public enum TemplateType {
	

	PRPT("prpt", "pentaho报表模板类型");


	private String type;

	private String content;

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	TemplateType(String type, String content) {
		this.type = type;
		this.content = content;
	}
}
