package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import lombok.Data;

import java.util.Date;

/**
 * The columns every table of the image service has: the key "id", the tenant and who created and
 * last updated the row, and when.
 */
@Data
public abstract class BaseEntity {
    @Description("主键")
    private Long id;
    @Description("租户ID")
    private Long tenantId;
    @Description("创建人ID")
    private Long createUserId;
    @Description("创建人姓名")
    private String createUserName;
    @Description("创建时间")
    private Date createTime;
    @Description("更新人ID")
    private Long updateUserId;
    @Description("更新人姓名")
    private String updateUserName;
    @Description("更新时间")
    private Date updateTime;
}
