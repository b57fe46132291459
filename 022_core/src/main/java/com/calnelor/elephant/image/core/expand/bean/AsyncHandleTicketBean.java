/*
 * Carries the inputs of one asynchronous ticket operation as a serializable Lombok bean: tenant,
 * bill codes, status, target image and ticket ids, the update payload, remarks and boolean flags.
 */
package com.calnelor.elephant.image.core.expand.bean;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.imagesaas.entity.Ticket;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * Description: 异步处理验证、作废、撤销、更新实体类 .
 */
@Data
public class AsyncHandleTicketBean implements Serializable {

    /**
     * tenantId is a boxed Long, so it reads as null until set.
     */
    private Long tenantId;
    /**
     * 票据code
     */
    private String billCode;
    /**
     * 票据实体code
     */
    private String billEntityCode;
    /**
     * 状态
     */
    private Integer ticketStatus;
    /**
     * imageIds and ticketIds have no initializer and stay null until set, so check them before
     * iterating.
     */
    private List<Long> imageIds;
    private List<Long> ticketIds;
    /**
     * 操作类型
     */
    private String handleType;
    /**
     * 操作备注
     */
    private String handleRemark;
    /**
     * 待更新的ticket
     */
    private JSONObject updateTicket;
    /**
     * 是否删除
     */
    private boolean deleteFlag;
    /**
     * ticketList likewise starts as null.
     */
    private List<Ticket> ticketList;

    /**
     * 是否需要单据计算补参
     */
    private boolean sendFlag = true;

    /**
     * 已有数据根据公式获取比较的字段
     */
    private boolean isCompare = false;
}
