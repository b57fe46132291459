/*
 * Paging request for list queries: rows and offset are derived from pageNo and pageSize through
 * PagingHelp, and a null value means that clause is left out.
 */
package com.calnelor.elephant.basecommon.process.request;

import com.calnelor.elephant.basecommon.help.PagingHelp;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 分页请求：selectByEntity 的 SQL 读取 orderByClause、rows、offset、pageNo
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PageRequest extends BaseRequest {

    /**
     * 页码，从1开始
     */
    private Integer pageNo;

    /**
     * 每页条数
     */
    private Integer pageSize;

    /**
     * 排序子句
     */
    private String orderByClause;

    /**
     * 每页实际条数；未给页码时不分页
     */
    public Integer getRows() {
        // Null only when both are null, so a pageSize given alone still limits rows.
        return pageNo == null && pageSize == null ? null : PagingHelp.getRow(pageSize);
    }

    /**
     * 实际偏移；未给页码时为空
     */
    public Integer getOffset() {
        // Depends on pageNo alone, so pageSize may reach getOffSet as null here.
        return pageNo == null ? null : PagingHelp.getOffSet(pageNo, pageSize);
    }
}
