/*
 * Maps one row of bill_serial_number: a tenant's serial number, kept as text, for one serial type,
 * with create and update times. The Column enum gives each column's name, Java property and JDBC
 * type.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table bill_serial_number keyed by id.
 */
@Data
@TableInfo(tableName = "bill_serial_number", keyName = "id", keyFieldName = "id")
public class BillSerialNumberEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private String serialType;
    /**
     * The serial number is stored as a string, so any arithmetic needs parsing, and string order
     * is not numeric order.
     */
    private String serialNumber;
    private Date createTime;
    private Date updateTime;

    /**
     * Each constant must match a field by hand, and id is listed even though this class declares
     * no id field.
     */
    public enum Column {
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        serialType("serial_type", "serialType", "VARCHAR"),
        serialNumber("serial_number", "serialNumber", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        updateTime("update_time", "updateTime", "TIMESTAMP");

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

        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
