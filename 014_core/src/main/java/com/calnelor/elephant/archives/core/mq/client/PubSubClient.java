/*
 * Acts as the single process-wide entry point to the message queue: listeners are stored in a map
 * and later run on a cached thread pool, while sending, pulling and acknowledging are handed to
 * whichever MyProducer or MyConsumer bean the Spring context holds. Registration has to come
 * before start, because start only submits the listeners already in the map. Outgoing queue names
 * get the value of the env system property put in front. Lookup failures and delegate errors are
 * turned into messages through ValidateUtils.throwMessage.
 */
package com.calnelor.elephant.archives.core.mq.client;

import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.mq.client.consumer.MyConsumer;
import com.calnelor.elephant.archives.core.mq.client.producer.MyProducer;
import com.calnelor.elephant.archives.core.mq.dispatch.MyMqHandler;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;
import com.calnelor.elephant.archives.core.mq.thread.ReceiveMsgThread;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * mq客户端
 */
public class PubSubClient {

    private static final Logger log = LoggerFactory.getLogger(PubSubClient.class);

    /**
     * Volatile so that the double-checked creation in getInstance never exposes a partly built
     * client to another thread.
     */
    public static volatile PubSubClient instance = null;

    /**
     * Keyed by topicName-groupId-tag; a ConcurrentHashMap lets start iterate while the
     * synchronized registerListener adds entries.
     */
    private final Map<String, ReceiveMsgThread> receiveMsgThreadMap = new ConcurrentHashMap<>();

    private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Read once, when the client is built; it becomes the prefix of every outgoing queue name.
     */
    private final String env = System.getProperty("env");

    public static PubSubClient getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building a client.
        if (instance == null) {
            synchronized (PubSubClient.class) {
                if (instance == null) {
                    instance = new PubSubClient();
                }
            }
        }
        return instance;
    }


    public void start() {
        // Each call submits every registered receiver again, and listeners added after a call do
        // not run until start is called once more.
        receiveMsgThreadMap.forEach((k, v) -> cachedThreadPool.submit(v));
    }


    /**
     * 注册监听
     * @param topicName 主题名称
     * @param groupId 消费者组
     * @param tag 标签
     * @param myMqHandler 处理器
     * @param threadPoolEnable 是否启用线程池消费处理
     */
    public synchronized void registerListener(String topicName, String groupId, String tag, MyMqHandler myMqHandler,
                                              boolean threadPoolEnable) {
        // For example, topic orders, group g1 and tag paid give the key orders-g1-paid.
        String key = StringUtils.join(new String[]{topicName, groupId, tag}, "-");
        // A duplicate is only logged: the first handler stays in place and the new one is dropped.
        if (receiveMsgThreadMap.containsKey(key)) {
            log.error("topicName:{}, groupId:{}, tag:{} 已存在,请检查配置!", topicName, groupId, tag);
            return;
        }
        ReceiveMsgThread receiveMsgThread = new ReceiveMsgThread(topicName, groupId, tag, myMqHandler, threadPoolEnable);
        receiveMsgThreadMap.put(key, receiveMsgThread);
        log.info("topicName:{}, groupId:{}, tag:{}, threadPoolEnable:{} 监听注册成功!", topicName, groupId, tag, threadPoolEnable);
    }


    /**
     * 发送消息
     * @param mqMessage
     * @return
     */
    public String sendMessage(MqMessage mqMessage) {
        try {
            MyProducer producer = SpringContextUtils.getBean(MyProducer.class);
            ValidateUtils.checkArgument(producer == null, "未配置MQ相关配置,请检查!");
            // Rewrites the caller's message in place, so env dev and queue archive become
            // dev_archive; sending the same object twice adds the prefix twice.
            mqMessage.setQueueName(env + "_" + mqMessage.getQueueName());
            return producer.sendMessage(mqMessage);
        } catch (NoSuchBeanDefinitionException e) {
            ValidateUtils.throwMessage("未配置MQ相关配置,请检查!");
        } catch (Exception e) {
            ValidateUtils.throwMessage(e.getMessage());
        }
        return null;
    }


    /**
     * 拉取消息
     * @return
     */
    public List<MqMessage> pullMessages(String topicName, String groupId, String tag) {
        try {
            MyConsumer consumer = SpringContextUtils.getBean(MyConsumer.class);
            ValidateUtils.checkArgument(consumer == null, "未配置MQ相关配置,请检查!");
            // Unlike sendMessage, the topic, group and tag are passed on without the env prefix.
            return consumer.pullMessages(topicName, groupId, tag);
        } catch (Exception e) {
            ValidateUtils.throwMessage(e.getMessage());
        }
        return Collections.emptyList();
    }


    /**
     * 消费确认
     * @param message
     */
    public void ackMessage(MqMessage message) {
        try {
            MyConsumer consumer = SpringContextUtils.getBean(MyConsumer.class);
            ValidateUtils.checkArgument(consumer == null, "未配置MQ相关配置,请检查!");
            consumer.ackMessage(message);
        } catch (Exception e) {
            // Any failure from the lookup or from the acknowledgement is reported with the same
            // configuration message, not with the original error text.
            ValidateUtils.throwMessage("未配置MQ相关配置,请检查!");
        }
    }

}
