/*
 * Names one sales bill by number for abnormal-document handling.
 */
package com.calnelor.bigproject.in.core.model.domain;

import lombok.Data;

/** 异常单据处理消息 (queue in.disOrderQueue). */
@Data
public class DisOrderMsg {
    private String salesBillNo;
}
