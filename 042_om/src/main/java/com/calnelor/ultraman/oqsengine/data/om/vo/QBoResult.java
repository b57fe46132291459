/*
 * Holds the api map, whose inner Map values are untyped, and the field list.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 对象详细: 接口(编码 -> url, method)和字段
 */
@Data
public class QBoResult {
    private Map<String, Map> api;
    private List<QBoFieldVo> fields;
}
