/*
 * Publishes messages through the Aliyun MQ HTTP SDK. Each message is validated and turned into a
 * TopicMessage whose tag is the queue name, then published to the single topic that RocketMqClient
 * supplies. Producers are created lazily for each topic and cached in a static map that all
 * instances share, so the SDK producer is built once per topic. A failed publish is retried after
 * a 100 ms pause, and the message id of the first success is returned.
 */
package com.calnelor.elephant.archives.core.mq.client.producer.rocket.ali;

import cn.hutool.core.collection.CollectionUtil;

import com.aliyun.mq.http.MQProducer;
import com.aliyun.mq.http.model.TopicMessage;
import com.calnelor.apollo.utils.ErrorUtil;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.mq.client.producer.MyProducer;
import com.calnelor.elephant.archives.core.mq.config.rocket.ali.RocketMqClient;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

/**
 * 生产者client
 */
@Service
@ConditionalOnBean(RocketMqClient.class)
@AllArgsConstructor
public class RocketProducerClient implements MyProducer {

    private static final Logger log = LoggerFactory.getLogger(RocketProducerClient.class);
    /**
     * Static, so every bean instance shares the cache; keys are topic names.
     */
    private final static Map<String, MQProducer> pubMap = new ConcurrentHashMap<>();
    private static Map<String, MQProducer> getPubMap() {
        return pubMap;
    }
    private MQProducer getProducer(String topicName) {
        MQProducer producer = getPubMap().get(topicName);
        if(null == producer) {
            // Locks on the interned topic string, so creation is serialised per topic while other
            // topics proceed; the second lookup stops a thread that waited from building a
            // duplicate producer.
            synchronized(topicName.intern()) {
                producer = getPubMap().get(topicName);
                if(null == producer) {
                    producer = rocketMqClient.getMqClient().getProducer(rocketMqClient.getInstanceId(), topicName);
                    getPubMap().put(topicName, producer);
                }
            }
        }
        return producer;
    }
    /**
     * Set through the Lombok-generated constructor, which takes this final field.
     */
    private final RocketMqClient rocketMqClient;

    /**
     * Rejects a message with a blank trace id, body or queue name before any broker work is done.
     */
    private void check(MqMessage mqMessage) {
        ValidateUtils.checkArgument(StringUtils.isBlank(mqMessage.getTraceId()), "transId 不能为空!");
        ValidateUtils.checkArgument(StringUtils.isBlank(mqMessage.getBody()), "消息体 不能为空!");
        ValidateUtils.checkArgument(StringUtils.isBlank(mqMessage.getQueueName()), "队列名 不能为空!");
    }

    @Override
    public String sendMessage(MqMessage mqMessage) {
        check(mqMessage);
        rocketMqClient.getMqClient();
        TopicMessage topicMessage = new TopicMessage();
        // The queue name travels as the message tag, because every message goes to the one
        // configured HTTP topic.
        topicMessage.setMessageTag(mqMessage.getQueueName());
        if(StringUtils.isNotBlank(mqMessage.getKey())){
            topicMessage.setMessageKey(mqMessage.getKey());
        }
        if(CollectionUtil.isNotEmpty(mqMessage.getProperties())) {
            topicMessage.setProperties(mqMessage.getProperties());
        }
        // The trace id is added in every case, replacing any traceId entry the caller supplied in
        // the properties.
        topicMessage.getProperties().put("traceId", mqMessage.getTraceId());
        int times = 0;
        try {
            // Encoding happens once, before the retry loop, so an encoding failure ends the send
            // at once with no retries.
            topicMessage.setMessageBody(mqMessage.getBody());
        } catch (UnsupportedEncodingException e) {
            log.warn("traceId: {}, queueName:{}, body:{}, 消息体转换Bytes失败,失败原因:{}",
                    mqMessage.getTraceId(), mqMessage.getQueueName(), mqMessage.getBody(), e.getMessage());
            throw new BusinessException(String.format("消息体转换Bytes失败,失败原因:%s", e.getMessage()));
        }
        // Attempts 1 to 3 fail into a 100 ms sleep and loop again; the fourth failure also sleeps,
        // then times is 4 > 3 and a BusinessException carries the last error, so at most four
        // publishes are made.
        while(true) {
            try {
                times++;
                // The producer is looked up on each attempt; only the first use of a topic creates
                // one.
                TopicMessage resultMessage =
                        getProducer(rocketMqClient.getHttpTopic()).
                                publishMessage(topicMessage);
                log.info("traceId: {}, queueName:{}, body:{},发送成功,MessageId:{},RequestId:{}", mqMessage.getTraceId(), mqMessage.getQueueName(), mqMessage.getBody(), resultMessage.getMessageId(), resultMessage.getRequestId());
                return resultMessage.getMessageId();
            } catch (Exception e) {
                log.warn("traceId: {}, queueName:{}, body:{}, 发送失败,将重试", mqMessage.getTraceId(), mqMessage.getQueueName(), mqMessage.getBody());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interruptedException) {
                    log.error(ErrorUtil.getStackMsg(interruptedException));
                }
                if(times > 3){
                    log.warn("traceId: {}, queueName:{}, body:{}, 发送失败,失败次数:{},失败原因:{}", mqMessage.getTraceId(), mqMessage.getQueueName(), mqMessage.getBody(),times, e.getMessage());
                    throw new BusinessException(String.format("发送失败,失败原因:%s", e.getMessage()));
                }
            }
        }
    }
}
