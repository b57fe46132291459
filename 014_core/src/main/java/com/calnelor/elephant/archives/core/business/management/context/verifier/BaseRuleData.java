/*
 * Defines what a rule reads (a main-data map and an archives type) plus a process-result slot of
 * type T that can be read and set.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;

import java.util.Map;

/**
 * 规则执行时需要用到的数据
 */
public interface BaseRuleData<T> {

    /**
     * Keys are strings and values are untyped Objects, so callers must cast each value they read.
     */
    Map<String, Object> getMainData();


    ArchivesTypeEnum getEntityType();

    /**
     * 具体执行时生成的结果
     */
    T getProcessResult();

    /**
     * 具体执行时生成的结果
     */
    void setProcessResult(T value);
}
