/*
 * Gives one sentinel value in both String and Long form, so text and numeric fields can use the
 * same marker.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.constants;

/**
 * 更新时表示置空的占位值
 */
public interface ReceiveApiConstants {
    String UPDATE_EMPTY_VALUE_STRING = "-99999";
    Long UPDATE_EMPTY_VALUE_LONG = -99999L;
}
