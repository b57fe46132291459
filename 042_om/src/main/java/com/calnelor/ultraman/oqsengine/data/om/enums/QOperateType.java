/*
 * Seven kinds: single create, modify and delete, three batch forms, and import.
 */
package com.calnelor.ultraman.oqsengine.data.om.enums;

/**
 * 审计的操作类型
 */
public enum QOperateType {
    SINGLE_CREATE, SINGLE_MODIFY, SINGLE_DELETE, BATCH_MODIFY, BATCH_MODIFY_ALL, BATCH_DELETE, IMPORT
}
