package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Key, tenant and audit fields every entity-engine row carries (id, tenant_id, create_*, update_*).
 */
@Data
public class BaseEntity implements Serializable {

    /**
     * All fields are boxed, so a row not yet saved has a null id and null times.
     */
    private Long id;
    private Long tenantId;
    private Long createUserId;
    private String createUserName;
    private Date createTime;
    private Long updateUserId;
    private String updateUserName;
    private Date updateTime;
}
