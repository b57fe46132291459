/*
 * Publishes JSON messages to RabbitMQ exchanges and lets callers inspect and replay messages held
 * in a queue. The header-taking send path asks QueueIsolationStrategyContext for a routing key
 * based on the isolation strategies configured for the original key and on the headers. It
 * confirms a changed key once through RabbitAdmin, caches confirmed names in queueNames, and
 * otherwise falls back to the original key. getMessageList fetches up to num messages unacked and
 * requeues them all, numbering each from 1. handleMessage re-fetches up to that number, acks the
 * matching message, requeues the rest and can resend a replacement through send.
 */
package com.calnelor.elephant.image.core.business.config.queue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.rabbitmq.entity.MqMessageEntity;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.configuration.QueueIsolationProperties;
import com.calnelor.elephant.image.core.business.config.queue.strategy.QueueIsolationStrategyContext;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.QueueInformation;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

@Component
public class MQUtils {
    private static final Logger log = LoggerFactory.getLogger(MQUtils.class);

    private final RabbitTemplate rabbitTemplate;
    /**
     * Source of the per-queue isolation groups that strategies() searches by routing key.
     */
    private final QueueIsolationProperties queueIsolationProperties;

    /**
     * Isolated queue names already confirmed to exist on the broker; a cached name skips the
     * RabbitAdmin lookup on later sends, while a name found missing is not stored and is looked up
     * again on every send.
     */
    private final List<String> queueNames = new ArrayList<>();

    /**
     * Takes the first isolation group whose queueNames contains the key, so order in the config
     * decides ties; e.g. groups A{q1} and B{q1,q2} with key q1 yield A's strategies, and no group
     * or no match yields an empty list.
     */
    private List<QueueIsolationProperties.IsolationStrategy> strategies(String routeingKey) {
        if (CollectionUtils.isEmpty(queueIsolationProperties.getIsolations())) {
            return new ArrayList<>();
        }
        return queueIsolationProperties
                .getIsolations()
                .stream()
                .filter(isolation -> CollectionUtils.containsAny(isolation.getQueueNames(), new String[]{routeingKey}))
                .findFirst()
                .map(isolation -> isolation.getStrategies())
                .orElse(new ArrayList<>());
    }

    /**
     * No headers are passed, so the isolation lookup in send receives null headers.
     */
    public void sendByDirectExchange(String routingKey, Object msg) {
        this.send("directExchange", routingKey, msg, null);
    }

    /**
     * Writes into the caller's map, so heareds must be non-null and mutable; businessTime is
     * stamped with the current epoch millis only when MapUtils cannot read an existing value as a
     * Long.
     */
    public void sendByDirectExchange(String routingKey, Object msg, Map<String, Object> heareds) {
        if (MapUtils.getLong(heareds, "businessTime") == null ) {
            heareds.put("businessTime", System.currentTimeMillis());
        }
        this.send("directExchange", routingKey, msg, heareds);
    }

    /**
     * 发送TOPIC型队列
     *
     * @param routingKey
     * @param msg
     */
    public void sendByTopicExchange(String routingKey, Object msg) {
        // Same as the direct variant but through "topicExchange", with null headers.
        this.send("topicExchange", routingKey, msg, null);
    }

    public void sendByTopicExchange(String routingKey, Object msg, Map<String, Object> heareds) {
        this.send("topicExchange", routingKey, msg, heareds);
    }
    /**
     * 发送FANOUT型队列
     *
     * @param msg
     */
    public void sendByFanoutExchange(Object msg) {
        // A fanout exchange ignores routing keys, so null is passed as the key, and the same null
        // key also goes to the isolation lookup.
        this.send("fanoutExchange", null, msg, null);
    }

    public void sendByFanoutExchange(Object msg, Map<String, Object> heareds) {
        this.send("fanoutExchange", null, msg, heareds);
    }

    /**
     * 发送队列消息
     *
     * @param exchange
     * @param routingKey
     * @param msg
     */
    public void send(String exchange, String routingKey, Object msg, Map<String, Object> heareds) {
        // The name returned here replaces routingKey for the lookup, the message id and the
        // publish below.
        String currRoutingKey = QueueIsolationStrategyContext.currQueueName(
                routingKey,
                strategies(routingKey),
                heareds);

        // Only a changed name is checked; when the broker has no queue of that name the send falls
        // back to the original routing key rather than routing to an undeclared isolated queue.
        if (!StringUtils.equals(currRoutingKey, routingKey)) {
            if (!queueNames.contains(currRoutingKey)) {
                // A new RabbitAdmin is built per lookup on the template's connection factory;
                // getQueueInfo returns null for a queue the broker does not have.
                RabbitAdmin rabbitAdmin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
                QueueInformation queueInformation = rabbitAdmin.getQueueInfo(currRoutingKey);
                if (queueInformation != null) {
                    queueNames.add(currRoutingKey);
                } else {
                    currRoutingKey = routingKey;
                }
            }
        }

        MessageProperties messageProperties = new MessageProperties();
        // The id joins the effective routing key, the dash-free UUID and a random salt, e.g.
        // "q1-<32 hex chars>-<salt>", so the id shows which queue the message was routed to.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        int salt = RandomUtil.randomInt(99999);
        String messageId = String.format("%s-%s-%s", currRoutingKey, uuid, salt);
        messageProperties.setMessageId(messageId);
        if (null != heareds) {
            // Caller headers, including the businessTime stamped by the direct overload, travel as
            // AMQP message headers.
            messageProperties.getHeaders().putAll(heareds);
        }
        String jsonMsg = null;
        //判断msg是否为String类型
        if (msg instanceof String) {
            jsonMsg = (String) msg;
        } else {
            jsonMsg = JSON.toJSONString(msg);
        }
        log.debug("send mq queue:{},msgId:{},msg:{}", currRoutingKey, messageId, jsonMsg);
        // getBytes() encodes with the JVM default charset.
        Message message = new Message(jsonMsg.getBytes(), messageProperties);
        // A ready Message is passed, so the template publishes it without running its message
        // converter.
        rabbitTemplate.convertAndSend(exchange, currRoutingKey, message);
    }

    /**
     * 发送队列消息
     *
     * @param exchange
     * @param routingKey
     * @param msg
     * @param priority 消息优先级
     * @param expires 过期时间，单位毫秒 转化成String类型
     */
    public void send(String exchange, String routingKey, Object msg, Integer priority, String expires) {
        // Skips isolation routing, message ids and headers; priority and expiration are applied in
        // the post-processor only when non-null, expires being milliseconds as a string such as
        // "60000".
        String jsonMsg = null;
        //判断msg是否为String类型
        if (msg instanceof String) {
            jsonMsg = (String) msg;
        } else {
            jsonMsg = JSON.toJSONString(msg);
        }
        rabbitTemplate.convertAndSend(exchange, routingKey, jsonMsg, message -> {
                    if (null != priority) {
                        message.getMessageProperties().setPriority(priority);
                    }
                    if (null != expires) {
                        message.getMessageProperties().setExpiration(expires);
                    }
                    return message;
                }
        );
    }

    /**
     * 批量获取MQ消息,消息存在于dead death queue (死信对列)
     * @param queueName 消息所在队列名
     * @param num 消息获取条数
     * @return
     */
    public List<MqMessageEntity> getMessageList(Integer num, String queueName){
        // Each message is fetched unacked and recorded with a 1-based indexId; one multiple nack
        // at the end requeues all of them, so the queue keeps every message it had.
        List<MqMessageEntity> resultList = Lists.newArrayList();
        Connection connection = null;
        Channel channel = null;
        // The fetch count is capped at the queue depth, e.g. num 10 with 3 messages queued gives 3
        // fetches.
        Integer curNum = num;
        try{
            ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
            connection = connectionFactory.createConnection();
            // A transactional channel, committed after the nack.
            channel = connection.createChannel(true);
            Integer count = getMessageCount(channel,queueName);

            if (count < curNum) {
                curNum = count;
            }
            // Ends up holding the delivery tag of the last fetched message, which the multiple
            // nack covers back to the first.
            Long tag = 0l;
            while (curNum > 0)  {
                MqMessageEntity entity = new MqMessageEntity();
                GetResponse response = channel.basicGet(queueName, false);
                // The position in fetch order is the same number handleMessage later counts to.
                entity.setIndexId(resultList.size() + 1);
                // Every backslash is removed from the body, e.g. {\"a\":1} becomes {"a":1}.
                entity.setMessage(new String(response.getBody()).replaceAll("\\\\",""));
                entity.setDeliveryTag(response.getEnvelope().getDeliveryTag());
                if(null != response.getProps() && null != response.getProps().getHeaders()){
                    Map<String, Object> props = response.getProps().getHeaders();
                    Map<String, Object> tempProp = Maps.newHashMap();
                    props.entrySet().stream().forEach(r->{
                        // The first-death exchange and queue fill their own fields, x-death
                        // supplies createTime, x-first-death-reason is dropped, and every other
                        // header is copied into properties as a backslash-free string.
                        if(r.getKey().equals("x-first-death-exchange")){
                            if (null != r.getValue()) {
                                entity.setExchange(r.getValue().toString());
                            }
                        }else if(r.getKey().equals("x-first-death-queue")){
                            if (null != r.getValue()) {
                                entity.setQueueName(r.getValue().toString());
                            }
                        }else if(r.getKey().equals("x-death")){
                            if (null != r.getValue()) {
                                String str = r.getValue().toString();
                                // Cuts the text between "time=" and two characters before
                                // "routing-keys" in the x-death value's string form, then parses
                                // it with the pattern of Date.toString(); a parse failure is
                                // printed and createTime stays unset.
                                str = str.substring(str.indexOf("time=") + 5, str.indexOf("routing-keys") - 2);
                                if(!ValidatorUtil.isEmpty(str)){
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                                    try {
                                        entity.setCreateTime(sdf.parse(str).getTime());
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }

                        }else if(!r.getKey().equals("x-first-death-reason")){
                            tempProp.put(r.getKey(),r.getValue().toString().replaceAll("\\\\",""));
                        }
                    });
                    // properties is set only when at least one header other than the dead-letter
                    // ones remained.
                    if(null != tempProp && tempProp.size() > 0 ){
                        entity.setProperties(JSONObject.toJSONString(tempProp));
                    }
                }
                resultList.add(entity);
                tag = response.getEnvelope().getDeliveryTag();
                curNum--;
            }
            // With multiple=true and requeue=true, one nack on the last tag returns every fetched
            // message to the queue.
            channel.basicNack(tag, true, true);
            channel.txCommit();
        }catch (Exception e){
            // Any failure is rethrown as ElephantException carrying only the original message
            // text.
            throw new ElephantException("获取MQ消息异常：" + e.getMessage());
        }finally {
            // Close failures are printed and never rethrown, so they cannot hide the result or the
            // original exception.
            try {
                if(null != channel){
                    channel.close();
                }
                if(null != connection){
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

    /**
     * 手动处理MQ消息，消息存在于dead death queue (死信对列)
     * @param indexId 消息序号
     * @param queueName 消息所在队列名
     * @param exchange 重新发送消息的交换机
     * @param sourceQueueName 重新发送消息的队列
     * @param message 发送的消息
     * @param heareds 头信息
     * @param isHandle 是否继续处理消息,true:重发消息，false：不重发消息
     */
    public void handleMessage(Integer indexId, String queueName, String exchange, String sourceQueueName, Object message, Map<String, Object> heareds,boolean isHandle) {
        // Positions match getMessageList only while the queue order is unchanged, since the
        // messages are counted again from the head.
        Connection connection = null;
        Channel channel = null;
        try{
            ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
            connection = connectionFactory.createConnection();
            // Non-transactional, so the ack and nack take effect as soon as they are sent.
            channel = connection.createChannel(false);
            List<Long> tempList = Lists.newArrayList();
            // The placeholder makes the list size equal the 1-based position of the message about
            // to be fetched: for indexId 3, sizes 1 and 2 record tags, and size 3 triggers the ack
            // on the third message.
            tempList.add(1l);
            Long tag = 0l;
            // The loop runs indexId times; an indexId of 0 or less fetches nothing and acks
            // nothing.
            for(int num = indexId;num > 0; num--){
                GetResponse response = channel.basicGet(queueName, false);

                if(tempList.size() == indexId.intValue()){
                    // Acks the indexId-th fetched message by its own delivery tag.
                    channel.basicAck(response.getEnvelope().getDeliveryTag(), false);
                } else {
                    tag = response.getEnvelope().getDeliveryTag();
                }
                tempList.add(response.getEnvelope().getDeliveryTag());
            }
            // Requeues every other fetched message, up to the last one not acked; only the acked
            // one leaves the queue.
            if (tag > 0) {
                channel.basicNack(tag, true, true);
            }
            // The resend goes through the isolation-aware send with sourceQueueName as the routing
            // key; with isHandle false the acked message is simply gone from the queue.
            if (isHandle == true){
                send(exchange,sourceQueueName,message, heareds);
            }
        }catch(Exception e){
            throw new ElephantException("手动处理MQ消息异常：" + e.getMessage());
        }finally {
            try {
                if(null != channel){
                    channel.close();
                }
                if(null != connection){
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取MQ消息总数
     * @param channel mq连接通道
     * @param queueName 消息所在队列名
     * @return
     */
    public Integer getMessageCount(Channel channel,String queueName){
        // Uses the given channel, or opens its own connection and channel when it is null; the
        // passive declare reads the depth without creating the queue and fails for a missing
        // queue, which surfaces as ElephantException.
        Integer count = 0;
        Channel currChannel = channel;
        Connection connection = null;
        try{
            if(null == channel){
                ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
                connection = connectionFactory.createConnection();
                currChannel = connection.createChannel(false);
            }
            AMQP.Queue.DeclareOk declareOk = currChannel.queueDeclarePassive(queueName);
            count = declareOk.getMessageCount();
        }catch(Exception e){
            throw new ElephantException("获取MQ消息总数异常：" + e.getMessage());
        }finally {
            try {
                if(null != currChannel){
                    currChannel.close();
                }
                if(null != connection){
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    public MQUtils(RabbitTemplate rabbitTemplate, QueueIsolationProperties queueIsolationProperties) {
        this.rabbitTemplate = rabbitTemplate;
        this.queueIsolationProperties = queueIsolationProperties;
    }
}
