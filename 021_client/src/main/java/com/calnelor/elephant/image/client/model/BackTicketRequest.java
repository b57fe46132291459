package com.calnelor.elephant.image.client.model;

import lombok.Data;

/**
 * 退回发票请求对象
 *
 */
@Data
public class BackTicketRequest extends BillSelectAllRequest {
    /**
     * 退件反馈备注
     */
    private String backRemark;
}
