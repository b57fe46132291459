/*
 * Runs an endless pull loop for one topic, group and tag, handing each pulled message to a handler
 * and acknowledging it only after the handler succeeds. When pooling is on, messages go to the
 * tag's pool from PoolManager, which must already be registered, and pulling pauses while that
 * pool is busy. Otherwise messages are handled inline on the loop thread.
 */
package com.calnelor.elephant.archives.core.mq.thread;

import com.calnelor.elephant.archives.core.business.infrastructure.trace.TraceContext;
import com.calnelor.elephant.archives.core.mq.client.PubSubClient;
import com.calnelor.elephant.archives.core.mq.dispatch.MyMqHandler;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;
import com.calnelor.elephant.archives.core.mq.pool.PoolManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收消息启动线程
 *
 */
public class ReceiveMsgThread implements Callable {
    private static final Logger log = LoggerFactory.getLogger(ReceiveMsgThread.class);

    private final String topicName;

    private final String groupId;

    private final String tag;

    private final String threadName;

    /**
     * Read once per instance; if the property is unset, the queue name built in call starts with
     * the text "null".
     */
    private final String env = System.getProperty("env");

    private final MyMqHandler myMqHandler;

    private final boolean threadPoolEnable;

    public ReceiveMsgThread(String topicName, String groupId, String tag,
                            MyMqHandler myMqHandler, boolean threadPoolEnable) {
        this.topicName = topicName;
        this.groupId = groupId;
        this.tag = tag;
        this.myMqHandler = myMqHandler;
        // For topic "orders", group "g1" and tag "t", the name is "orders-g1-t".
        this.threadName = StringUtils.join(new String[]{topicName, groupId, tag}, "-");
        this.threadPoolEnable = threadPoolEnable;
    }


    @Override
    public Object call() throws Exception {
        Thread.currentThread().setName(threadName);
        log.info("******************* topicName:{}, groupId:{}, tag:{} 启动成功! *******************", topicName, groupId, tag);

        while (true) {
            try {
                // 线程池活跃线程达到核心数时暂停拉取
                if (!threadPoolEnable || PoolManager.getInstance().getThreadPoolExecutor(tag).getActiveCount() < PoolManager.getInstance().getCorePoolSize()) {
                    // The pull targets the queue named env, underscore, tag, for example "dev_t"
                    // when env is dev.
                    List<MqMessage> mqMessageList = PubSubClient.getInstance().pullMessages(topicName, groupId, env + "_" + tag);
                    for (MqMessage message : mqMessageList) {
                        if (threadPoolEnable) {
                            PoolManager.getInstance().getThreadPoolExecutor(tag).execute(() -> {
                                process(message);
                            });
                        } else {
                            process(message);
                        }
                    }
                } else {
                    Thread.sleep(1000L);
                }
            } catch (Exception e) {
                log.error("******************* topicName:{}, groupId:{}, tag:{} 处理失败,失败原因:{}! *******************", topicName, groupId, tag, e.getMessage());
            }
        }
    }

    /**
     * A handler exception skips the ack and is only logged; clearing the trace id in finally keeps
     * a pooled thread from carrying it into the next message.
     */
    private void process(MqMessage message) {
        try {
            TraceContext.putContextTraceId(message.getTraceId());
            myMqHandler.onMessage(message);
            PubSubClient.getInstance().ackMessage(message);
        } catch (Exception e) {
            log.error("消息 traceId:{}, queueName:{}, messageId: {},分发处理失败,失败原因: {}", message.getTraceId(), message.getQueueName(), message.getMessageId(), e.getMessage());
        } finally {
            TraceContext.removeContextTraceId();
        }
    }

    public String getTopicName() {
        return topicName;
    }

    public String getGroupId() {
        return groupId;
    }


    public String getTag() {
        return tag;
    }

    public String getThreadName() {
        return threadName;
    }


}
