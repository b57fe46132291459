/*
 * Carries one render request into PrptEngine: which template to load and from where, the
 * parameters to set on it, the output type and destination path, plus row limit and paging values.
 * It is usually filled by PrptQueryParamBuilder; unset ints stay 0.
 */
package com.calnelor.elephant.base.template.engine.prpt;

import com.calnelor.elephant.base.template.engine.common.enums.OutPutType;

import java.io.Serializable;
import java.util.Map;

public class PrptQueryParam implements Serializable {


	private static final long serialVersionUID = -997763201182507670L;


	/**
	 * 输出类型
	 */
	private OutPutType prptType;
	/**
	 * 模板id
	 */
	private String prptId;
	/**
	 * 模板的绝对路径
	 */
	private String prptPath;
	/**
	 * 模板参数
	 */
	private Map<String, Object> params;
	/**
	 * 生成文件的绝对路径
	 */
	private String desPath;
	/**
	 * 达到多少行，截取数据库阈值使用
	 */
	private int queryLimit;
	/**
	 * 分页页码
	 */
	private int queryPage;
	/**
	 * 分页页码大小
	 */
	private int queryPageSize;

	public OutPutType getPrptType() {
		return prptType;
	}

	public void setPrptType(OutPutType prptType) {
		this.prptType = prptType;
	}

	public String getPrptId() {
		return prptId;
	}

	public void setPrptId(String prptId) {
		this.prptId = prptId;
	}

	public String getPrptPath() {
		return prptPath;
	}

	public void setPrptPath(String prptPath) {
		this.prptPath = prptPath;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public String getDesPath() {
		return desPath;
	}

	public void setDesPath(String desPath) {
		this.desPath = desPath;
	}

	/**
	 * Used by the engine only when rendering PDF.
	 */
	public int getQueryLimit() {
		return queryLimit;
	}

	public void setQueryLimit(int queryLimit) {
		this.queryLimit = queryLimit;
	}

	/**
	 * Used only by the file-based HTML rendering path, together with the page size.
	 */
	public int getQueryPage() {
		return queryPage;
	}

	public void setQueryPage(int queryPage) {
		this.queryPage = queryPage;
	}

	public int getQueryPageSize() {
		return queryPageSize;
	}

	public void setQueryPageSize(int queryPageSize) {
		this.queryPageSize = queryPageSize;
	}
}
