/*
 * Pulls and acknowledges messages through the Alibaba Cloud RocketMQ HTTP SDK, and is registered
 * as a Spring service only when a RocketMqClient bean exists. Both operations go through
 * getConsumer, which caches one MQConsumer per topic-group-tag key in a static map. pullMessages
 * stores each message's tag in queueName. ackMessage then rebuilds the same key from it, reuses
 * the consumer that received the message and acknowledges by receipt handle.
 */
package com.calnelor.elephant.archives.core.mq.client.consumer.rocket.ali;

import com.aliyun.mq.http.MQConsumer;
import com.aliyun.mq.http.common.AckMessageException;
import com.aliyun.mq.http.common.ServiceException;
import com.aliyun.mq.http.model.BaseMessage;
import com.aliyun.mq.http.model.Message;
import com.calnelor.elephant.archives.core.mq.client.consumer.MyConsumer;
import com.calnelor.elephant.archives.core.mq.config.rocket.ali.RocketMqClient;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

@Slf4j
@ConditionalOnBean(RocketMqClient.class)
@Service
public class RocketConsumerClient implements MyConsumer {

    /**
     * Keyed by the joined topic, group and tag, e.g. "orders-g1-paid"; being static, it is shared
     * by every instance of this class.
     */
    private static final Map<String, MQConsumer> subMap = new ConcurrentHashMap<>();

    /**
     * 拉取大小
     */
    private final int pullSize = 10;
    /**
     * 轮询时间(秒)
     */
    private final int pollingSecond = 5;

    private static Map<String, MQConsumer> getSubMap() {
        return subMap;
    }

    /**
     * Double-checked creation: the lock-free get serves cached consumers, and the recheck under
     * the lock stops two threads from both creating one for the same key. Interning makes equal
     * key strings share a single monitor.
     */
    private MQConsumer getConsumer(String topicName, String groupId, String tagName) {
        String key = StringUtils.join(new String[]{topicName, groupId, tagName}, "-");
        MQConsumer consumer = getSubMap().get(key);
        if (null == consumer) {
            synchronized (key.intern()) {
                consumer = getSubMap().get(key);
                if (null == consumer) {
                    // With an instance id, the SDK consumer is bound to that instance and filtered
                    // by tag. Without one, only topic and group are passed, so tagName shapes the
                    // cache key but is not given to the SDK.
                    if (StringUtils.isNotBlank(rocketMqClient.getInstanceId())) {
                        consumer = rocketMqClient.getMqClient().getConsumer(rocketMqClient.getInstanceId(), topicName, groupId, tagName);
                    } else {
                        consumer = rocketMqClient.getMqClient().getConsumer(topicName, groupId);
                    }
                    getSubMap().put(key, consumer);
                }
            }
        }
        return consumer;
    }

    @Override
    public List<MqMessage> pullMessages(String topicName, String groupId, String tagName) {
        List<MqMessage> mqMessageList = new ArrayList<>();
        MQConsumer mqConsumer = getConsumer(topicName, groupId, tagName);
        List<Message> messageList;
        try {
            messageList = mqConsumer.consumeMessage(
                    this.pullSize, // 一次最多消费10条
                    this.pollingSecond // 长轮询时间5秒
            );
        } catch (ServiceException e) {
            // A ServiceException mentioning MessageNotExist means the long poll found nothing, and
            // the method then returns null rather than an empty list, so callers must handle both.
            // Any other ServiceException propagates.
            if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("MessageNotExist")) {
                return null;
            }
            throw e;
        }
        if (CollectionUtils.isNotEmpty(messageList)) {
            List<String> msgIds = messageList.stream().map(BaseMessage::getMessageId).collect(Collectors.toList());
            log.info("RocketConsumerClient pullMessages msgIds:{}", msgIds);
            for (Message message : messageList) {
                // queueName takes the message tag, and topicName and groupId take the requested
                // values; ackMessage uses these to find the cached consumer again. traceId is null
                // when the "traceId" property is absent.
                mqMessageList.add(MqMessage.builder()
                        .requestId(message.getRequestId())
                        .key(message.getMessageKey())
                        .key(message.getMessageKey())
                        .receiptHandle(message.getReceiptHandle())
                        .queueName(message.getMessageTag())
                        .topicName(topicName)
                        .groupId(groupId)
                        .body(message.getMessageBodyString())
                        .messageId(message.getMessageId())
                        .properties(message.getProperties())
                        .traceId(MapUtils.getString(message.getProperties(), "traceId"))
                        .build());
            }
        }
        return mqMessageList;
    }

    @Override
    public void ackMessage(MqMessage message) {
        // The message must come from pullMessages so that topic, group, tag and receipt handle
        // match the consumer that received it; a different tag would create or select another
        // consumer.
        MQConsumer consumer = getConsumer(message.getTopicName(), message.getGroupId(), message.getQueueName());
        try {
            consumer.ackMessage(Collections.singletonList(message.getReceiptHandle()));
            log.info("traceId:{}, Message Ack success, receiptHandle:{}, requestId:{}", message.getTraceId(),
                    message.getReceiptHandle(), message.getRequestId());
        } catch (Throwable e) {
            // An AckMessageException is only logged. Any other Throwable leads to exactly one more
            // attempt, whose failure is logged and swallowed, so ack failures never reach the
            // caller.
            if (e instanceof AckMessageException) {
                AckMessageException errors = (AckMessageException) e;
                log.error("traceId:{},Message Ack message error, receiptHandle:{}, requestId is: {}, AckMessageException:{}",
                        message.getTraceId(), message.getReceiptHandle(), message.getRequestId(), errors);
            } else {
                // 其他异常时重试一次本条消息的Ack
                try {
                    consumer.ackMessage(Collections.singletonList(message.getReceiptHandle()));
                    log.info("traceId:{}, Message Ack success, receiptHandle:{}, requestId:{}", message.getTraceId(),
                            message.getReceiptHandle(), message.getRequestId());
                } catch (Exception errors) {
                    log.error("traceId:{},Message Ack message error, receiptHandle:{}, requestId is: {}, Exception:{}",
                            message.getTraceId(), message.getReceiptHandle(), message.getRequestId(), errors);
                }
            }
        }
    }

    private final RocketMqClient rocketMqClient;

    /**
     * Spring injects the RocketMqClient that supplies the SDK client and instance id used by
     * getConsumer.
     */
    public RocketConsumerClient(RocketMqClient rocketMqClient) {
        this.rocketMqClient = rocketMqClient;
    }
}
