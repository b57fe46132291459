/*
 * Maps one file_transform_retry row: which tenant file to transform again and under which scene,
 * how many retries so far, its status and its retry time, plus create and update times. The nested
 * Column enum pairs each column with its Java property and JDBC type.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;
import java.util.Date;
import lombok.EqualsAndHashCode;

/**
 * Row of table file_transform_retry keyed by id: a file transform to retry at retry time, status 0 waiting and 1 done.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableInfo(tableName = "file_transform_retry", keyName = "id", keyFieldName = "id")
public class FileTransformRetryEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private Long tenantId;
    private Long fileId;
    private String transformScene;
    private Integer retryCount;
    private Integer retryStatus;
    private Date retryTime;
    private Date createTime;
    private Date updateTime;

    public enum Column {
        /**
         * id is listed even though this class declares no id field.
         */
        id("id", "id", "BIGINT"),
        tenantId("tenant_id", "tenantId", "BIGINT"),
        fileId("file_id", "fileId", "BIGINT"),
        transformScene("transform_scene", "transformScene", "VARCHAR"),
        retryCount("retry_count", "retryCount", "INTEGER"),
        retryStatus("retry_status", "retryStatus", "INTEGER"),
        retryTime("retry_time", "retryTime", "TIMESTAMP"),
        createTime("create_time", "createTime", "TIMESTAMP"),
        updateTime("update_time", "updateTime", "TIMESTAMP");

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
         * Backtick-quotes the column, so retryCount becomes `retry_count`.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
