/*
 * Maps one data_operate_log row: a tenant's record of an operation of some type on a code, with
 * the user name, the time, and the original and changed values. The nested Column enum ties each
 * table column to its Java property and JDBC type, for code that builds SQL from column names.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table data_operate_log keyed by id.
 */
@Data
@TableInfo(tableName = "data_operate_log", keyName = "id", keyFieldName = "id")
public class DataOperateLogEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private String description;
    private Integer operateType;
    private String operateUserName;
    private String originalValue;
    private Date operateTime;
    private String code;
    private String changeValue;

    /**
     * Lists id as well, although this class declares no id field.
     */
    public enum Column {
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        description("description", "description", "VARCHAR"),
        operateType("operate_type", "operateType", "INTEGER"),
        operateUserName("operate_user_name", "operateUserName", "VARCHAR"),
        originalValue("original_value", "originalValue", "VARCHAR"),
        operateTime("operate_time", "operateTime", "TIMESTAMP"),
        code("code", "code", "VARCHAR"),
        changeValue("change_value", "changeValue", "VARCHAR");

        private final String column;
        private final String javaProperty;
        private final String jdbcType;

        Column(String column, String javaProperty, String jdbcType) {
            this.column = column;
            this.javaProperty = javaProperty;
            this.jdbcType = jdbcType;
        }

        public String value() {
            return column;
        }

        public String getJavaProperty() {
            return javaProperty;
        }

        public String getJdbcType() {
            return jdbcType;
        }

        /**
         * Wraps the name in backticks, so operateType gives `operate_type` and a column name that
         * is also an SQL keyword still parses.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
