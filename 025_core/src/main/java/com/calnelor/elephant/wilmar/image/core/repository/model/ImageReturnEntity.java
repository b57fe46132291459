package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;

import java.util.Date;

/**
 * Row of table image_return keyed by id.
 */
@Data
@TableInfo(tableName = "image_return", keyName = "id", keyFieldName = "id")
public class ImageReturnEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private String billCode;
    private Long imageId;
    private String returnType;
    private String returnReason;
    private String returnRemark;
    private Date createTime;
    private Long createUser;
    private String createUserName;
    private Long tenantId;

    public enum Column {
        ID("id", "id", "BIGINT"),
        BILL_CODE("bill_code", "billCode", "VARCHAR"),
        IMAGE_ID("image_id", "imageId", "BIGINT"),
        RETURN_TYPE("return_type", "returnType", "VARCHAR"),
        RETURN_REASON("return_reason", "returnReason", "VARCHAR"),
        RETURN_REMARK("return_remark", "returnRemark", "VARCHAR"),
        CREATE_TIME("create_time", "createTime", "TIMESTAMP"),
        CREATE_USER("create_user", "createUser", "BIGINT"),
        CREATE_USER_NAME("create_user_name", "createUserName", "VARCHAR"),
        TENANT_ID("tenant_id", "tenantId", "BIGINT");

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
