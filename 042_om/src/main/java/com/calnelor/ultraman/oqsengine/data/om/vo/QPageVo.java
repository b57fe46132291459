/*
 * Paging input for a query; unless set, it asks for page 1 with 10 rows per page.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import lombok.Data;

/**
 * 分页查询参数: 第几页(从1起), 每页条数, 查询文本
 */
@Data
public class QPageVo {
    private Integer current = 1;
    private Integer size = 10;
    private String text;
}
