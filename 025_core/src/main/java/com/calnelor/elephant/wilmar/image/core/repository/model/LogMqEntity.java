package com.calnelor.elephant.wilmar.image.core.repository.model;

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
    private String properties;
    private String message;
    private Integer status;
    private String error;
    private Date receiveTime;
    private Date finishTime;

    public enum Column {
        ID("id", "id", "BIGINT"),
        BILL_CODE("bill_code", "billCode", "VARCHAR"),
        TICKET_CODE("ticket_code", "ticketCode", "VARCHAR"),
        QUEUE_NAME("queue_name", "queueName", "VARCHAR"),
        QUEUE_DESC("queue_desc", "queueDesc", "VARCHAR"),
        SENDER("sender", "sender", "VARCHAR"),
        LISTENER("listener", "listener", "VARCHAR"),
        PROPERTIES("properties", "properties", "VARCHAR"),
        MESSAGE("message", "message", "VARCHAR"),
        STATUS("status", "status", "INTEGER"),
        ERROR("error", "error", "VARCHAR"),
        RECEIVE_TIME("receive_time", "receiveTime", "TIMESTAMP"),
        FINISH_TIME("finish_time", "finishTime", "TIMESTAMP");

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
