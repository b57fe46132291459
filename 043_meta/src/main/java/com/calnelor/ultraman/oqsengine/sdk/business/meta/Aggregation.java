package com.calnelor.ultraman.oqsengine.sdk.business.meta;

import java.util.Map;

/**
 * 聚合函数
 */
public class Aggregation {

    /**
     * 聚合的列
     */
    private String aggName;

    /**
     * 函数的名称
     */
    private String aggFuncName;

    /**
     * 分组字段
     */
    private String field;

    /**
     * 函数中涉及到的参数
     */
    private Map<String, Object> params;
}
