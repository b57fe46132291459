/*
 * Holds one bi_scan row, recording a bill's code, batch, type and purchaser and who scanned it and
 * when, on top of the xplatdata base entity. Column ties each field to its column name and JDBC
 * type.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table bi_scan keyed by id.
 */
@Data
@TableInfo(tableName = "bi_scan", keyName = "id", keyFieldName = "id")
public class BiScanEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private String billCode;
    private String batchNo;
    private String billTypeCode;
    private String purchaserCode;
    private String scanUserName;
    private Date scanCreateTime;

    /**
     * Each constant names the column, the Java property and the JDBC type; id is listed here
     * although the class declares no id field of its own.
     */
    public enum Column {
        id("id", "id", "BIGINT"),
        billCode("bill_code", "billCode", "VARCHAR"),
        batchNo("batch_no", "batchNo", "VARCHAR"),
        billTypeCode("bill_type_code", "billTypeCode", "VARCHAR"),
        purchaserCode("purchaser_code", "purchaserCode", "VARCHAR"),
        scanUserName("scan_user_name", "scanUserName", "VARCHAR"),
        scanCreateTime("scan_create_time", "scanCreateTime", "TIMESTAMP");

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
         * Wraps the name in backtick characters, the way MySQL quotes identifiers, so batch_no
         * comes back quoted.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
