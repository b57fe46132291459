package com.calnelor.elephant.wilmar.image.core.repository.model;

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
    private String executionTime;
    private String sender;
    private String receiver;
    private String systemType;
    private Integer isRetry;
    private Integer isSuccess;
    private Integer isSuccessful;
    private String createUser;
    private Date createTime;
    private String methodCode;
    private String params;

    public enum Column {
        ID("id", "id", "BIGINT"),
        TENANT_ID("tenant_id", "tenantId", "BIGINT"),
        NUMBER("number", "number", "VARCHAR"),
        BILL_CODE("bill_code", "billCode", "VARCHAR"),
        INVOICE_NO("invoice_no", "invoiceNo", "VARCHAR"),
        INVOICE_CODE("invoice_code", "invoiceCode", "VARCHAR"),
        METHOD_NAME("method_name", "methodName", "VARCHAR"),
        METHOD_DESCRIPTION("method_description", "methodDescription", "VARCHAR"),
        METHOD_URL("method_url", "methodUrl", "VARCHAR"),
        METHOD_TYPE("method_type", "methodType", "VARCHAR"),
        RESULT("result", "result", "VARCHAR"),
        EXCEPTION_DETAIL("exception_detail", "exceptionDetail", "VARCHAR"),
        EXECUTION_TIME("execution_time", "executionTime", "VARCHAR"),
        SENDER("sender", "sender", "VARCHAR"),
        RECEIVER("receiver", "receiver", "VARCHAR"),
        SYSTEM_TYPE("system_type", "systemType", "VARCHAR"),
        IS_RETRY("is_retry", "isRetry", "INTEGER"),
        IS_SUCCESS("is_success", "isSuccess", "INTEGER"),
        IS_SUCCESSFUL("is_successful", "isSuccessful", "INTEGER"),
        CREATE_USER("create_user", "createUser", "VARCHAR"),
        CREATE_TIME("create_time", "createTime", "TIMESTAMP"),
        METHOD_CODE("method_code", "methodCode", "VARCHAR"),
        PARAMS("params", "params", "VARCHAR");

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
