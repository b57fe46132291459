/*
 * Contract for sending one MqMessage and returning the broker's message id.
 */
package com.calnelor.elephant.archives.core.mq.client.producer;

import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

/**
 * 生产者
 */
public interface MyProducer {

    String sendMessage(MqMessage mqMessage);

}
