/*
 * Object list row: id, code, name, parent object name, and related object names grouped by
 * relation kind, each held as a string.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import lombok.Data;

/**
 * 对象列表的一行
 */
@Data
public class QBoInfo {
    private Long id;
    private String code;
    private String name;
    private String parentBoName;
    private String relationBoNames;
    private String toOneRelBoNames;
    private String toManyRelBoNames;
    private String otherRelBoNames;
}
