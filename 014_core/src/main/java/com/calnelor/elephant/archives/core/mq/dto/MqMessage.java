/*
 * Holds one message queue message: its body, the queue or topic, key, group and identifiers, and
 * string properties. Lombok's builder, or either constructor, sets all of them.
 */
package com.calnelor.elephant.archives.core.mq.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MqMessage
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqMessage {
    private String body;
    private String queueName;
    private String key;
    private String traceId;
    private String groupId;
    private String topicName;
    private String receiptHandle;
    private String messageId;
    private Map<String, String> properties;
    private String requestId;
}
