/*
 * Base payload for monitoring events about invoice processing; Lombok's SuperBuilder lets
 * subclasses build these fields, and an event starts out marked successful.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class MonitorBaseEvent {
    /**
     * Evaluated at build time unless the builder sets it.
     */
    @Builder.Default
    private long createTime = System.currentTimeMillis();
    /**
     * 租户号
     */
    private Long tenantId;
    /**
     * 耗时
     */
    private long interval;
    /**
     * 发票号码
     */
    private String invoiceNo;
    /**
     * 发票代码
     */
    private String invoiceCode;
    /**
     * 是否成功
     */
    @Builder.Default
    private boolean success = true;
    /**
     * 状态信息
     */
    private String statusMessage;
}
