/*
 * Mutable Lombok view of one queued message; createTime is kept as a Long rather than a Date.
 */
package com.calnelor.elephant.basecommon.rabbitmq.entity;

import lombok.Data;

/**
 * 队列中的一条消息（查看用）
 */
@Data
public class MqMessageEntity {

    private Integer indexId;
    private String message;
    private Long deliveryTag;
    private String exchange;
    private String queueName;
    private String properties;
    private Long createTime;
}
