/*
 * Mutable Lombok log record of one pub/sub send; isSuccessful and type are wrapper Integers, so
 * unset values are null rather than zero.
 */
package com.calnelor.elephant.basecommon.pubsub;

import java.util.Date;

import lombok.Data;

/**
 * pubsub发送日志，由PubSubUtils发往 imagePubSubLogQueue
 */
@Data
public class PubSubLogEntity {

    private Long tenantId;
    private String number;
    private String playLoadId;
    private String requestName;
    private String description;
    private String sender;
    private String reciver;
    private String message;
    private Integer type;
    private Integer isSuccessful;
    private String error;
    private Date createTime;
}
