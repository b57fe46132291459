/*
 * Maps one row of batch_task: a tenant user's collect batch on a channel, with its status, task
 * count and create, update and finish times. Lombok generates accessors, and with callSuper set,
 * equals and hashCode also take the superclass's fields into account. The Column enum gives each
 * column's name, Java property and JDBC type.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;
import java.util.Date;
import lombok.EqualsAndHashCode;

/**
 * Row of table batch_task keyed by id: one collect batch of a user on a channel, status 0/1 unfinished and 2 finished.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableInfo(tableName = "batch_task", keyName = "id", keyFieldName = "id")
public class BatchTaskEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private String channelCode;
    /**
     * Holds 0, 1 or 2 by the class comment. Nothing in this class rejects other values.
     */
    private Integer batchStatus;
    private Integer taskCount;
    private Long createUserId;
    private String createUserName;
    private Date createTime;
    private Date updateTime;
    /**
     * The finish time is a separate column and is not set together with batchStatus here.
     */
    private Date finishTime;

    /**
     * Each constant must match a field by hand, and id is listed even though this class declares
     * no id field.
     */
    public enum Column {
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        channelCode("channel_code", "channelCode", "VARCHAR"),
        batchStatus("batch_status", "batchStatus", "INTEGER"),
        taskCount("task_count", "taskCount", "INTEGER"),
        createUserId("create_user_id", "createUserId", "BIGINT"),
        createUserName("create_user_name", "createUserName", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        updateTime("update_time", "updateTime", "TIMESTAMP"),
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

        /**
         * Returns the column name wrapped in backtick characters, for use as a quoted identifier.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
