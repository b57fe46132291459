/*
 * Plain record of one message handling; Lombok @Data generates accessors, equals, hashCode and
 * toString for the queue, message, status, error and time fields.
 */
package com.calnelor.elephant.basecommon.log;

import java.util.Date;

import lombok.Data;

/**
 * MQ消费日志，由LogMqUtils发往 imageMQLogQueue
 */
@Data
public class LogMqEntity {

    private String billCode;
    private String ticketCode;
    private String queueName;
    private String queueDesc;
    private String sender;
    private String listener;
    private String properties;
    private String message;
    private Integer status;
    private String error;
    private Date receiveTime;
    private Date finishTime;
}
