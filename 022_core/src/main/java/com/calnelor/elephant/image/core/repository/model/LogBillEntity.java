/*
 * Maps one log_bill row: a tenant's record of a bill moving from one integer status to another,
 * with a remark, free content, and the creating user's id, name and time. The nested Column enum
 * pairs each column with its Java property and JDBC type.
 */
package com.calnelor.elephant.image.core.repository.model;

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
    /**
     * Both statuses are Integer and map to INTEGER columns, so a change from status 1 to 2 stores
     * 1 here and 2 in newBillStatus.
     */
    private Integer origBillStatus;
    private Integer newBillStatus;
    private String remark;
    private Long createUserId;
    private String createUserName;
    private Date createTime;
    private String content;

    public enum Column {
        /**
         * id is listed even though this class declares no id field.
         */
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        billCode("bill_code", "billCode", "VARCHAR"),
        origBillStatus("orig_bill_status", "origBillStatus", "INTEGER"),
        newBillStatus("new_bill_status", "newBillStatus", "INTEGER"),
        remark("remark", "remark", "VARCHAR"),
        createUserId("create_user_id", "createUserId", "BIGINT"),
        createUserName("create_user_name", "createUserName", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        content("content", "content", "VARCHAR");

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
            // For example, origBillStatus gives `orig_bill_status`.
            return "`" + column + "`";
        }
    }
}
