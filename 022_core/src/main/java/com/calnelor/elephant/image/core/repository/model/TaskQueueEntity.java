/*
 * Represents one task_queue row as a Lombok @Data bean that ties a task type and an outside task
 * id to a target record, a tenant and a creating user, with create and update times. The nested
 * Column enum lists each of its nine columns. Each constant pairs the SQL name with the bean
 * property and the JDBC type, so a caller can name the columns to select.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.Date;
import lombok.Data;

/** A task sent to an outside service (recognition, conversion, verification) awaiting its result; table task_queue. */
@Data
public class TaskQueueEntity {
    private Long id;
    private Long tenantId;
    private String taskType;
    private String taskId;
    private Long targetId;
    private Long createUserId;
    private String createUserName;
    private Date createTime;
    private Date updateTime;

    /** The columns of task_queue: column name, property and JDBC type, for selective selects. */
    public enum Column {
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        taskType("task_type", "taskType", "VARCHAR"),
        taskId("task_id", "taskId", "VARCHAR"),
        targetId("target_id", "targetId", "BIGINT"),
        createUserId("create_user_id", "createUserId", "BIGINT"),
        createUserName("create_user_name", "createUserName", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        updateTime("update_time", "updateTime", "TIMESTAMP");

        /**
         * SQL column name in snake_case; value() and getValue() both return it.
         */
        private final String column;
        /**
         * Matches the entity field of the same name, e.g. the column tenant_id maps to tenantId.
         */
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

        public String getValue() {
            return column;
        }

        public String getJavaProperty() {
            return javaProperty;
        }

        public String getJdbcType() {
            return jdbcType;
        }
    }
}
