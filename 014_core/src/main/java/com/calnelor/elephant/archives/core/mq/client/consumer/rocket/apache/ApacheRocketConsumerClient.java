/*
 * Pulls and commits messages with the Apache RocketMQ lite pull consumer, registered only when a
 * RocketMqConsumerConfig bean exists. getConsumer lazily builds one started
 * DefaultLitePullConsumer per topic-group-tag key through defaultConsumer and caches it in a
 * static map. pullMessages polls that consumer and maps each MessageExt to an MqMessage whose
 * queueName holds the tag. ackMessage uses that tag to reach the same consumer and commit its
 * offsets.
 */
package com.calnelor.elephant.archives.core.mq.client.consumer.rocket.apache;

import com.calnelor.elephant.archives.core.mq.client.consumer.MyConsumer;
import com.calnelor.elephant.archives.core.mq.config.rocket.MqBaseConfig;
import com.calnelor.elephant.archives.core.mq.config.rocket.apache.RocketMqConsumerConfig;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.MessageSelector;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@Slf4j
@ConditionalOnBean(RocketMqConsumerConfig.class)
@Component
public class ApacheRocketConsumerClient implements MyConsumer {

    private final MqBaseConfig config;

    /**
     * One consumer per "topic-group-tag" key, shared across instances because the map is static.
     */
    private static final Map<String, DefaultLitePullConsumer> subMap = new ConcurrentHashMap<>();

    private static Map<String, DefaultLitePullConsumer> getSubMap() {
        return subMap;
    }

    /**
     * Double-checked locking on the interned key: only the first caller for a key builds a
     * consumer, and later callers read the cached one without locking.
     */
    private DefaultLitePullConsumer getConsumer(String topicName, String groupId, String tagName) {
        String key = StringUtils.join(new String[]{topicName, groupId, tagName}, "-");
        DefaultLitePullConsumer consumer = getSubMap().get(key);
        if (null == consumer) {
            synchronized (key.intern()) {
                consumer = getSubMap().get(key);
                if (null == consumer) {
                    try {
                        consumer = defaultConsumer(topicName, groupId, tagName);
                    } catch (MQClientException e) {
                        e.printStackTrace();
                    }
                    getSubMap().put(key, consumer);
                }
            }
        }
        return consumer;
    }

    public DefaultLitePullConsumer defaultConsumer(String topicName, String groupId, String tagName) throws MQClientException {
        log.info("consumer 正在创建 groupName={}, topics={}, nameSrvAddr={}", groupId, topicName ,config.getNameSrvAddr());
        String key = StringUtils.join(new String[]{topicName, groupId, tagName}, "-");
        // 以 topic-group-tag 组合作为消费者组名
        DefaultLitePullConsumer consumer = new DefaultLitePullConsumer(key);
        consumer.setNamesrvAddr(config.getNameSrvAddr());
        consumer.subscribe(topicName, MessageSelector.byTag(tagName));
        // With auto-commit off, offsets are committed only when ackMessage calls commitSync.
        consumer.setAutoCommit(false);
        try {
            consumer.start();
            log.info("consumer 创建成功 groupName={}, topics={}, tag={}, nameSrvAddr={}", groupId, topicName, tagName, config.getNameSrvAddr());
        } catch (MQClientException | IllegalStateException e) {
            // An unreachable name server fails the route lookup at the end of start (an
            // IllegalStateException); the consumer is running by then and keeps retrying the route,
            // so it is kept like one that started cleanly.
            log.error("consumer 创建失败! 失败原因:{}. groupName={}, topics={}, tag={}, nameSrvAddr={}", e.getMessage(), groupId, topicName, tagName, config.getNameSrvAddr());
        }
        return consumer;
    }

    @Override
    public List<MqMessage> pullMessages(String topicName, String groupId, String tagName) {
        List<MqMessage> messageList = new ArrayList<>();
        // poll() waits up to the consumer's poll timeout and returns whatever has been fetched
        // from the subscribed queues.
        List<MessageExt> messageExts = getConsumer(topicName, groupId, tagName).poll();
        if (CollectionUtils.isNotEmpty(messageExts)) {
            List<String> msgIds = messageExts.stream().map(MessageExt::getMsgId).collect(Collectors.toList());
            log.info("ApacheRocketConsumerClient pullMessages msgIds:{}", msgIds);
            for (MessageExt message : messageExts) {
                // The body is decoded as UTF-8. receiptHandle carries the numeric queue id as text
                // (queue 3 becomes "3"), which buildMessageQueues parses back.
                messageList.add(MqMessage.builder()
                        .receiptHandle(message.getQueueId() + "")
                        .key(message.getKeys())
                        .queueName(message.getTags())
                        .topicName(topicName)
                        .groupId(groupId)
                        .body(new String(message.getBody(), StandardCharsets.UTF_8))
                        .messageId(message.getMsgId())
                        .properties(message.getProperties())
                        .traceId(message.getProperty("traceId"))
                        .build());
            }
            return messageList;
        }
        // An empty or null poll yields this empty list, so this client never returns null for an
        // empty poll.
        return messageList;
    }

    @Override
    public void ackMessage(MqMessage message) {
        // The receipt handle is not consulted: commitSync commits what the looked-up consumer has
        // polled so far, so topic, group and tag must match those used when pulling.
        getConsumer(message.getTopicName(), message.getGroupId(), message.getQueueName()).commitSync();
    }

    /**
     * A non-numeric receiptHandle makes Integer.parseInt throw NumberFormatException.
     */
    private MessageQueue buildMessageQueues(MqMessage msg) {
        return new MessageQueue(msg.getTopicName(), "broker-host.example", Integer.parseInt(msg.getReceiptHandle()));
    }

    /**
     * Spring injects the MqBaseConfig whose name server address each new consumer uses.
     */
    public ApacheRocketConsumerClient(MqBaseConfig config) {
        this.config = config;
    }
}
