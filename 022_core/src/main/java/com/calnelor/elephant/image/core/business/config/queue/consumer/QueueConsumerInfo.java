/*
 * Exposes the known QueueConsumer objects as a map keyed by string.
 */
package com.calnelor.elephant.image.core.business.config.queue.consumer;

import java.util.Map;

public interface QueueConsumerInfo {

    Map<String, QueueConsumer> getQueueConsumers();
}
