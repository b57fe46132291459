/*
 * Maps one log_mq row: a queue message record under a bill code and ticket code, naming the queue,
 * its description, the sender and the listener. It also holds the message properties and body, an
 * integer status, any error, and when the message was received and finished. Unlike most log rows
 * here, it holds no tenant id. The nested Column enum pairs each column with its Java property and
 * JDBC type.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table log_mq keyed by id.
 */
@Data
@TableInfo(tableName = "log_mq", keyName = "id", keyFieldName = "id")
public class LogMqEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private String billCode;
    private String ticketCode;
    private String queueName;
    private String queueDesc;
    private String sender;
    private String listener;
    /**
     * properties and message are plain Strings mapped to VARCHAR; any structure inside them is not
     * parsed here.
     */
    private String properties;
    private String message;
    private Integer status;
    private String error;
    private Date receiveTime;
    private Date finishTime;

    public enum Column {
        /**
         * id is listed even though this class declares no id field.
         */
        id("id", "id", "BIGINT"),
        billCode("bill_code", "billCode", "VARCHAR"),
        ticketCode("ticket_code", "ticketCode", "VARCHAR"),
        queueName("queue_name", "queueName", "VARCHAR"),
        queueDesc("queue_desc", "queueDesc", "VARCHAR"),
        sender("sender", "sender", "VARCHAR"),
        listener("listener", "listener", "VARCHAR"),
        properties("properties", "properties", "VARCHAR"),
        message("message", "message", "VARCHAR"),
        status("status", "status", "INTEGER"),
        error("error", "error", "VARCHAR"),
        receiveTime("receive_time", "receiveTime", "TIMESTAMP"),
        finishTime("finish_time", "finishTime", "TIMESTAMP");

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
