/*
 * Ways of sending image sync messages, looked up by upper-case name.
 */
package com.calnelor.elephant.basecommon.enums.common;

/**
 * 影像同步消息方式，按名称（大写）取值
 */
public enum SyncMessTypeEnum {
    MQ
}
