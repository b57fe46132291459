/*
 * Sends messages with the Apache RocketMQ Java client. Each validated MqMessage becomes a Message
 * on the topic from MqBaseConfig, tagged with its queue name and carrying the trace id and any
 * caller properties. Producers are built from the name server address and the producer settings,
 * started, and cached per group id in a static map that all instances share. Sending is one
 * synchronous call with no retry loop in this class; a failure is logged and rethrown as a
 * BusinessException, and a success returns the broker's message id.
 */
package com.calnelor.elephant.archives.core.mq.client.producer.rocket.apache;

import cn.hutool.core.collection.CollectionUtil;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.mq.client.producer.MyProducer;
import com.calnelor.elephant.archives.core.mq.config.rocket.MqBaseConfig;
import com.calnelor.elephant.archives.core.mq.config.rocket.apache.RocketMqProducerConfig;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * 生产者client
 */
@Component
@ConditionalOnBean(RocketMqProducerConfig.class)
public class ApacheRocketProducerClient implements MyProducer {

    private static final Logger log = LoggerFactory.getLogger(ApacheRocketProducerClient.class);

    private final RocketMqProducerConfig config;
    private final MqBaseConfig baseConfig;
    /**
     * Static cache of started producers keyed by group id; the shown code never removes an entry.
     */
    private final static Map<String, DefaultMQProducer> pubMap = new ConcurrentHashMap<>();

    private static Map<String, DefaultMQProducer> getPubMap() {
        return pubMap;
    }

    private DefaultMQProducer getProducer(String groupName) {
        DefaultMQProducer producer = getPubMap().get(groupName);
        if (null == producer) {
            // Serialises creation per interned group id; the repeated lookup keeps a waiting
            // thread from creating and starting a second producer for the same group.
            synchronized (groupName.intern()) {
                producer = getPubMap().get(groupName);
                if (null == producer) {
                    try {
                        producer = defaultProducer(groupName);
                    } catch (MQClientException e) {
                        e.printStackTrace();
                    }
                    getPubMap().put(groupName, producer);
                }
            }
        }
        return producer;
    }

    /**
     * Builds a producer for the group and starts it, so the returned instance is ready to send; it
     * is public and does not touch the cache, so a direct call makes an extra producer that is not
     * cached.
     */
    public DefaultMQProducer defaultProducer(String groupName) throws  MQClientException {
        log.info("defaultProducer 正在创建---------------------------------------");
        DefaultMQProducer producer = new DefaultMQProducer(groupName);
        producer.setNamesrvAddr(baseConfig.getNameSrvAddr());
        // Turns off the VIP channel, so the client connects on the broker's regular listening
        // port.
        producer.setVipChannelEnabled(false);
        producer.setMaxMessageSize(config.getMaxMessageSize());
        producer.setSendMsgTimeout(config.getSendMsgTimeOut());
        producer.setRetryTimesWhenSendAsyncFailed(config.getRetryTimesWhenSendFailed());
        // Has to run before the first send; starting is what brings the producer group online.
        producer.start();
        log.info("rocketmq producer server 开启成功----------------------------------");
        return producer;
    }

    private void check(MqMessage mqMessage) {
        ValidateUtils.checkArgument(StringUtils.isBlank(mqMessage.getTraceId()), "transId 不能为空!");
        ValidateUtils.checkArgument(StringUtils.isBlank(mqMessage.getBody()), "消息体 不能为空!");
        ValidateUtils.checkArgument(StringUtils.isBlank(mqMessage.getQueueName()), "队列名 不能为空!");
    }

    @Override
    public String sendMessage(MqMessage mqMessage) {
        check(mqMessage);
        Message message = new Message();
        message.setTopic(baseConfig.getTopicName());
        message.setTags(mqMessage.getQueueName());
        message.setKeys(mqMessage.getKey());
        // The trace id goes straight into the message's property map, while caller properties go
        // through putUserProperty.
        message.getProperties().put("traceId", mqMessage.getTraceId());
        if(CollectionUtil.isNotEmpty(mqMessage.getProperties())) {
            mqMessage.getProperties().forEach(message::putUserProperty);
        }
        // The body is encoded as UTF-8; check has already ensured it is not blank.
        message.setBody(mqMessage.getBody().getBytes(StandardCharsets.UTF_8));
        try {
            // The producer is keyed by the configured group id rather than by topic, so a single
            // cached producer serves every send.
            SendResult result = getProducer(baseConfig.getGroupId()).send(message);
            log.info("ApacheRocketProducerClient queueName:{}, body:{},发送状态:{},MessageId:{},RequestId:{}",
                    mqMessage.getQueueName(), mqMessage.getBody(), result.getSendStatus(), result.getMsgId(), result.getRegionId());
            return result.getMsgId();
        } catch (Exception e) {
            log.error("ApacheRocketProducerClient queueName:{}, body:{},发送失败, 失败原因:{}",
                    mqMessage.getQueueName(), mqMessage.getBody(), e.getMessage());
            throw new BusinessException(String.format("发送失败,失败原因:%s", e.getMessage()));
        }
    }

    /**
     * Spring passes in both configuration beans through this constructor.
     */
    public ApacheRocketProducerClient(RocketMqProducerConfig config, MqBaseConfig baseConfig) {
        this.config = config;
        this.baseConfig = baseConfig;
    }
}
