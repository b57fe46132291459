/*
 * Contract for pulling messages by topic, group and tag, then acknowledging each one.
 */
package com.calnelor.elephant.archives.core.mq.client.consumer;

import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.util.List;

public interface MyConsumer {

    List<MqMessage> pullMessages(String topicName, String groupId, String tagName);

    void ackMessage(MqMessage message);

}
