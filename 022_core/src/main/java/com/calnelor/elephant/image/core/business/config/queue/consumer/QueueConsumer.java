package com.calnelor.elephant.image.core.business.config.queue.consumer;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

/** A listener found on a queue: the queue, the exchange it is bound to (name and type) and the listener. */
@Data
@Accessors(chain = true)
public class QueueConsumer {
    private String queueName;
    private String exchangeName;
    private String exchangeType;
    /**
     * A Spring AMQP listener that also receives the Channel, so it can acknowledge or reject
     * messages itself.
     */
    private ChannelAwareMessageListener messageListener;
}
