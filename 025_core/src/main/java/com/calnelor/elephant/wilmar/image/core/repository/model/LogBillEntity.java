package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table log_bill keyed by id.
 */
@Data
@TableInfo(tableName = "log_bill", keyName = "id", keyFieldName = "id")
public class LogBillEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private String billCode;
    private Integer origBillStatus;
    private Integer newBillStatus;
    private String remark;
    private Long createUserId;
    private String createUserName;
    private Date createTime;
    private String content;

    public enum Column {
        ID("id", "id", "BIGINT"),
        TENANT_ID("tenant_id", "tenantId", "BIGINT"),
        BILL_CODE("bill_code", "billCode", "VARCHAR"),
        ORIG_BILL_STATUS("orig_bill_status", "origBillStatus", "INTEGER"),
        NEW_BILL_STATUS("new_bill_status", "newBillStatus", "INTEGER"),
        REMARK("remark", "remark", "VARCHAR"),
        CREATE_USER_ID("create_user_id", "createUserId", "BIGINT"),
        CREATE_USER_NAME("create_user_name", "createUserName", "VARCHAR"),
        CREATE_TIME("create_time", "createTime", "TIMESTAMP"),
        CONTENT("content", "content", "VARCHAR");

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
