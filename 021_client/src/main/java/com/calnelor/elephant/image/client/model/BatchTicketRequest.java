package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BatchRequest;

import lombok.Data;

/**
 * 批量发票处理请求类-基类
 */
@Data
public class BatchTicketRequest extends BatchRequest {
    /**
     * 是否航信数据识别
     */
    private boolean compare;
}
