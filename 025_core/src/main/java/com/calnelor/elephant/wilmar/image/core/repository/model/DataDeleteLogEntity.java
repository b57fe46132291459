/*
 * Holds one data_delete_log row, recording which data id of which entity code was deleted,
 * together with the parameters, time, operator and a success flag. Column maps each field to its
 * column name and JDBC type.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table data_delete_log keyed by id.
 */
@Data
@TableInfo(tableName = "data_delete_log", keyName = "id", keyFieldName = "id")
public class DataDeleteLogEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private Long dataId;
    private String entityCode;
    private String params;
    private Date operateTime;
    private Long userId;
    private String userName;
    /**
     * Stored as INTEGER in is_success, as the Column entry states.
     */
    private Integer isSuccess;

    /**
     * The constant names equal the Java property names, so Column.valueOf(property) finds the
     * entry for a field.
     */
    public enum Column {
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        dataId("data_id", "dataId", "BIGINT"),
        entityCode("entity_code", "entityCode", "VARCHAR"),
        params("params", "params", "VARCHAR"),
        operateTime("operate_time", "operateTime", "TIMESTAMP"),
        userId("user_id", "userId", "BIGINT"),
        userName("user_name", "userName", "VARCHAR"),
        isSuccess("is_success", "isSuccess", "INTEGER");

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
         * Quotes with backtick characters, for example data_id.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
