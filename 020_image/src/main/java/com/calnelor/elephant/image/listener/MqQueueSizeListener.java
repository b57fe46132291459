/*
 * Polls the broker on one background thread for the message count of each queue in QUEUES. It
 * publishes the counts in the shared static QUEUE_SIZE map, so other code can read them without
 * calling the broker. start runs the first refresh at once and each later one refreshSeconds after
 * the previous one ends. stop ends the thread when the bean is destroyed.
 */
package com.calnelor.elephant.image.listener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Watches the backlog of the queues the upload pages warn about (the PDF transform callbacks):
 * every interval it reads each queue's message count from the broker into QUEUE_SIZE.
 */
@Component
public class MqQueueSizeListener {

    /**
     * Maps a queue name to its last read message count. It is a ConcurrentHashMap because the
     * scheduler thread writes it while other threads read it. A missing key means the queue was
     * not found or has not been read yet.
     */
    public static final Map<String, Integer> QUEUE_SIZE = new ConcurrentHashMap<>();

    /**
     * Only this one queue is polled.
     */
    private static final List<String> QUEUES = Arrays.asList("imagePdfTransFormCallbackQueue");

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Autowired
    private AmqpAdmin amqpAdmin;

    /**
     * Defaults to 30 seconds. The value must be positive, because scheduleWithFixedDelay throws
     * IllegalArgumentException otherwise and start fails.
     */
    @Value("${image.pdfQueue.refreshSeconds:30}")
    private long refreshSeconds;

    @PostConstruct
    public void start() {
        scheduler.scheduleWithFixedDelay(this::refresh, 0, refreshSeconds, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        // shutdownNow also interrupts a refresh that is in progress.
        scheduler.shutdownNow();
    }

    void refresh() {
        QUEUES.forEach(queue -> {
            // Each queue is read inside its own try, so one failed read leaves the other counts
            // updated. Because an exception escaping a scheduled task cancels its later runs,
            // catching here also keeps the schedule alive.
            try {
                // getQueueProperties answers null when the queue does not exist, so the old count
                // is removed rather than kept.
                Properties properties = amqpAdmin.getQueueProperties(queue);
                if (properties == null) {
                    QUEUE_SIZE.remove(queue);
                } else {
                    QUEUE_SIZE.put(queue, (Integer) properties.get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
                }
            } catch (RuntimeException e) {
                logger.warn("读取队列{}堆积量失败", queue, e);
            }
        });
    }
}
