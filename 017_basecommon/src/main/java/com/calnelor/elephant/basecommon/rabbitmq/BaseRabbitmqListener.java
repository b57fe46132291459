/*
 * Contract for manual-acknowledgement consumers that receive both the message and its channel.
 */
package com.calnelor.elephant.basecommon.rabbitmq;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;

public abstract class BaseRabbitmqListener {

    public abstract void onMessage(Message message, Channel channel) throws Exception;
}
