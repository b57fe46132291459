/*
 * Maps one log_api row: a call record for a tenant, tied to a number, a bill code and an invoice.
 * It names the method, its description, URL, type and code, the parameters, result, exception
 * detail, execution time, sender, receiver and system type, plus retry and success flags and who
 * created the record and when. The nested Column enum pairs every column with its Java property
 * and JDBC type, for building SQL from column names.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table log_api keyed by id.
 */
@Data
@TableInfo(tableName = "log_api", keyName = "id", keyFieldName = "id")
public class LogApiEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private String number;
    private String billCode;
    private String invoiceNo;
    private String invoiceCode;
    private String methodName;
    private String methodDescription;
    private String methodUrl;
    private String methodType;
    private String result;
    private String exceptionDetail;
    /**
     * executionTime is a String mapped to VARCHAR, not a number.
     */
    private String executionTime;
    private String sender;
    private String receiver;
    private String systemType;
    private Integer isRetry;
    /**
     * isSuccess and isSuccessful are two separate INTEGER columns, and setting one does not change
     * the other.
     */
    private Integer isSuccess;
    private Integer isSuccessful;
    /**
     * createUser here is a String, unlike the Long user ids in the image return and bill log
     * entities.
     */
    private String createUser;
    private Date createTime;
    private String methodCode;
    private String params;

    public enum Column {
        /**
         * id is listed even though this class declares no id field.
         */
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        number("number", "number", "VARCHAR"),
        billCode("bill_code", "billCode", "VARCHAR"),
        invoiceNo("invoice_no", "invoiceNo", "VARCHAR"),
        invoiceCode("invoice_code", "invoiceCode", "VARCHAR"),
        methodName("method_name", "methodName", "VARCHAR"),
        methodDescription("method_description", "methodDescription", "VARCHAR"),
        methodUrl("method_url", "methodUrl", "VARCHAR"),
        methodType("method_type", "methodType", "VARCHAR"),
        result("result", "result", "VARCHAR"),
        exceptionDetail("exception_detail", "exceptionDetail", "VARCHAR"),
        executionTime("execution_time", "executionTime", "VARCHAR"),
        sender("sender", "sender", "VARCHAR"),
        receiver("receiver", "receiver", "VARCHAR"),
        systemType("system_type", "systemType", "VARCHAR"),
        isRetry("is_retry", "isRetry", "INTEGER"),
        isSuccess("is_success", "isSuccess", "INTEGER"),
        isSuccessful("is_successful", "isSuccessful", "INTEGER"),
        createUser("create_user", "createUser", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        methodCode("method_code", "methodCode", "VARCHAR"),
        params("params", "params", "VARCHAR");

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
         * For example, methodUrl gives `method_url`; the quoting keeps names such as result or
         * number usable if they clash with SQL keywords.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
