package com.calnelor.elephant.archives.core.business.util;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * The system fields the entity engine keeps on every record, named as the engine names them.
 */
@Data
public class UltramanSystemField {
    /**
     * fastjson maps each field to the snake_case key named here, both when reading and when
     * writing.
     */
    @JSONField(name = "tenant_id")
    private Long tenantId;
    @JSONField(name = "tenant_code")
    private String tenantCode;
    @JSONField(name = "create_time")
    private Long createTime;
    @JSONField(name = "create_user_id")
    private Long createUserId;
    @JSONField(name = "create_user_name")
    private String createUserName;
    @JSONField(name = "update_time")
    private Long updateTime;
    @JSONField(name = "update_user_id")
    private Long updateUserId;
    @JSONField(name = "update_user_name")
    private String updateUserName;
}
