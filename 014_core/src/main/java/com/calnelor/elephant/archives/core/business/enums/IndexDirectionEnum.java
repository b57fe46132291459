/*
 * Two plain constants, PARENT and CHILD, with no fields or methods.
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 信息快查索引链接取值方向
 */
public enum IndexDirectionEnum {

    PARENT,

    CHILD,
}
