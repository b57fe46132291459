/*
 * Declares a runtime type annotation that names a table and its key.
 */
package com.calnelor.elephant.basecommon.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表名、主键配置
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableInfo {

    /**
     * None of the three attributes has a default, so each use must give all of them.
     */
    String tableName();

    String keyName();

    String keyFieldName();
}
