/*
 * Maps one pub_sub_log row: a tenant's record with a number, a playLoadId, a request name, a
 * description, a sender and reciver, a message, an integer type, a success flag, any error and a
 * creation time. The nested Column enum pairs each column with its Java property and JDBC type.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table pub_sub_log keyed by id.
 */
@Data
@TableInfo(tableName = "pub_sub_log", keyName = "id", keyFieldName = "id")
public class PubSubLogEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private String number;
    private String playLoadId;
    private String requestName;
    private String description;
    private String sender;
    /**
     * The property and the column are both named reciver, and code that builds SQL must use that
     * exact name.
     */
    private String reciver;
    private String message;
    private Integer type;
    private Integer isSuccessful;
    private String error;
    private Date createTime;

    public enum Column {
        /**
         * id is listed even though this class declares no id field.
         */
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        number("number", "number", "VARCHAR"),
        playLoadId("play_load_id", "playLoadId", "VARCHAR"),
        requestName("request_name", "requestName", "VARCHAR"),
        description("description", "description", "VARCHAR"),
        sender("sender", "sender", "VARCHAR"),
        reciver("reciver", "reciver", "VARCHAR"),
        message("message", "message", "VARCHAR"),
        type("type", "type", "INTEGER"),
        isSuccessful("is_successful", "isSuccessful", "INTEGER"),
        error("error", "error", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP");

        private final String column;
        private final String javaProperty;
        private final String jdbcType;

        Column(String column, String javaProperty, String jdbcType) {
            this.column = column;
            this.javaProperty = javaProperty;
            this.jdbcType = jdbcType;
        }

        /**
         * Returns the unquoted name, so isSuccessful gives is_successful.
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
         * For example, playLoadId gives `play_load_id`.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
