/*
 * Runs a background consumer loop tied to the servlet context lifecycle, and is only active when a
 * bean named myConsumer exists. Startup launches a thread that repeatedly pulls batches from
 * pubSubClient, hands each message to the dispatcher under its trace id, and acks it. Shutdown
 * clears the shared thread reference, which both stops the loop and interrupts the thread.
 */
package com.calnelor.elephant.archives.config;

import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.archives.core.mq.client.PubSubClient;
import com.calnelor.elephant.archives.core.mq.dispatch.MyMqDispatcher;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(name = "myConsumer")
@AllArgsConstructor
@Slf4j
public class MqReceiveMessage implements ServletContextListener {

    private final PubSubClient pubSubClient;

    private final MyMqDispatcher dispatcher;

    /**
     * The loop keeps running only while this holds its own thread, so clearing or replacing it is
     * the stop signal.
     */
    private final AtomicReference<Thread> consumerThread = new AtomicReference<>();

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // Runs on its own named thread because cxtConsumer loops until the context is destroyed and
        // would otherwise block servlet context startup.
        Thread thread = new Thread(() -> this.cxtConsumer(), "MqReceiveMessageThread");
        // Daemon, so this thread does not keep the JVM alive.
        thread.setDaemon(true);
        consumerThread.set(thread);
        thread.start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // getAndSet hands the thread to exactly one caller, so a repeated destroy call finds null
        // and does nothing.
        Thread thread = consumerThread.getAndSet(null);
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void cxtConsumer() {
        log.info("*********************** 启动mq监听分发线程 *******************************");
        // Checked once per batch, so messages already pulled are still dispatched after shutdown
        // begins.
        while (consumerThread.get() == Thread.currentThread()) {
            // 拉取数据
            List<MqMessage> mqMessageList;
            try {
                mqMessageList = pubSubClient.pullMessages();
            } catch (Exception e) {
                log.error("mq pull messages failed: {}", e.getMessage(), e);
                // Retries the pull straight away, with no pause.
                continue;
            }
            // 数据分发
            for (MqMessage message : mqMessageList) {
                try {
                    TraceContext.putContextTraceId(message.getTraceId());
                    dispatcher.onMessage(message);

                    // and then do ack
                    pubSubClient.ackMessage(message);
                } catch (Exception e) {
                    log.error("消息 traceId:{}, queueName:{}, messageId: {},分发处理失败,失败原因: {}", message.getTraceId(), message.getQueueName(), message.getMessageId(), e.getMessage());
                } finally {
                    // Clears the trace id so it does not carry over to the next message on this
                    // thread.
                    TraceContext.removeContextTraceId();
                }
            }
        }
    }
}
