/*
 * Maps one image_return row: a return of an image under a bill code, with the return type, reason
 * and remark, the creating user and tenant, an operation type, an invoice number, code and sheet,
 * and a status held before the return. The nested Column enum pairs each column with its Java
 * property and JDBC type, so SQL can be built from column names.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table image_return keyed by id.
 */
@Data
@TableInfo(tableName = "image_return", keyName = "id", keyFieldName = "id")
public class ImageReturnEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private String billCode;
    private Long imageId;
    private String returnType;
    private String returnReason;
    private String returnRemark;
    private Date createTime;
    private Long createUser;
    private String createUserName;
    private Long tenantId;
    private Integer operateType;
    private String invoiceNo;
    private String invoiceCode;
    private String invoiceSheet;
    /**
     * beforeStatus is a String mapped to VARCHAR, not an integer code.
     */
    private String beforeStatus;

    public enum Column {
        /**
         * id is listed even though this class declares no id field.
         */
        id("id", "id", "BIGINT"),
        billCode("bill_code", "billCode", "VARCHAR"),
        imageId("image_id", "imageId", "BIGINT"),
        returnType("return_type", "returnType", "VARCHAR"),
        returnReason("return_reason", "returnReason", "VARCHAR"),
        returnRemark("return_remark", "returnRemark", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        createUser("create_user", "createUser", "BIGINT"),
        createUserName("create_user_name", "createUserName", "VARCHAR"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        operateType("operate_type", "operateType", "INTEGER"),
        invoiceNo("invoice_no", "invoiceNo", "VARCHAR"),
        invoiceCode("invoice_code", "invoiceCode", "VARCHAR"),
        invoiceSheet("invoice_sheet", "invoiceSheet", "VARCHAR"),
        beforeStatus("before_status", "beforeStatus", "VARCHAR");

        private final String column;
        private final String javaProperty;
        private final String jdbcType;

        Column(String column, String javaProperty, String jdbcType) {
            this.column = column;
            this.javaProperty = javaProperty;
            this.jdbcType = jdbcType;
        }

        /**
         * Returns the bare column name, without the backticks that getEscapedColumnName adds.
         */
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
         * For example, invoiceNo gives `invoice_no`.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
