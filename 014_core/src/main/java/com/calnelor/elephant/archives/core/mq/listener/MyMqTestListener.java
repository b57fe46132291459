/*
 * A test handler that does no processing: it logs each message's trace id, message id and queue
 * name along with a running count.
 */
package com.calnelor.elephant.archives.core.mq.listener;

import com.calnelor.elephant.archives.core.mq.dispatch.MyMqHandler;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MyMqTestListener implements MyMqHandler {

    private static final Logger log = LoggerFactory.getLogger(MyMqTestListener.class);
    /**
     * An AtomicLong keeps the count exact when onMessage runs on several threads at once, and the
     * first message logs a count of 1.
     */
    private final AtomicLong count = new AtomicLong(0L);


    @Override
    public void onMessage(MqMessage mqMessage) {
        log.info("********* 模拟消费完成  traceId:{}, messageId:{}, queueName:{}, count:{} **************",mqMessage.getTraceId(),
                mqMessage.getMessageId(),mqMessage.getQueueName(),count.incrementAndGet());
    }
}
