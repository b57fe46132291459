/*
 * Spring component that publishes JSON-serialized objects through a RabbitTemplate and inspects
 * queues directly over raw channels. The send overloads all reduce to two send methods: one takes
 * headers and builds the Message itself, the other sets priority and expiry in a post-processor.
 * getMessageList reads up to num messages without consuming them, then requeues them all.
 * handleMessage fetches messages up to a 1-based position, acks only that one, requeues the
 * earlier ones and can republish a replacement. Both open and close their own connection and
 * channel on each call. They wrap any failure in ElephantException.
 */
package com.calnelor.elephant.basecommon.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.rabbitmq.entity.MqMessageEntity;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RabbitmqUtils {

    /**
     * Supplies both publishing and the connection factory that the queue-inspection methods use to
     * open their own connections.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    public void sendByDirectExchange(String routingKey, Object msg){
        this.send("directExchange", routingKey, msg, null);
    }

    public void sendByDirectExchange(String routingKey, Object msg, Map<String,Object> headers){
        this.send("directExchange", routingKey, msg, headers);
    }

    public void sendByTopicExchange(String routingKey, Object msg){
        this.send("topicExchange", routingKey, msg, null);
    }

    public void sendByTopicExchange(String routingKey, Object msg, Map<String,Object> headers){
        this.send("topicExchange", routingKey, msg, headers);
    }

    /**
     * A null routing key is passed because a fanout exchange delivers to every bound queue
     * regardless of key.
     */
    public void sendByFanoutExchange(Object msg){
        this.send("fanoutExchange", null, msg, null);
    }

    public void sendByFanoutExchange(Object msg, Map<String,Object> headers){
        this.send("fanoutExchange", null, msg, headers);
    }

    /**
     * The body is the fastjson text of msg, converted with the platform default charset. Because a
     * ready-made Message is passed, the template sends these bytes as-is instead of converting msg
     * again.
     */
    public void send(String exchange, String routingKey, Object msg, Map<String,Object> headers){
        MessageProperties messageProperties = new MessageProperties();
        if(null!=headers){
            messageProperties.getHeaders().putAll(headers);
        }
        String jsonMsg = JSON.toJSONString(msg);
        Message message = new Message(jsonMsg.getBytes(), messageProperties);
        rabbitTemplate.convertAndSend(exchange, routingKey, message);
    }

    /**
     * Here the template's converter turns the JSON string into the body. The lambda adjusts the
     * properties afterwards, and leaving priority or expires null keeps the broker defaults. The
     * expiration string is the per-message TTL in milliseconds.
     */
    public void send(String exchange, String routingKey, Object msg, Integer priority, String expires){
        String jsonMsg = JSON.toJSONString(msg);
        rabbitTemplate.convertAndSend(exchange, routingKey, jsonMsg, message -> {
            if(null!=priority){
                message.getMessageProperties().setPriority(priority);
            }
            if(null!=expires){
                message.getMessageProperties().setExpiration(expires);
            }
            return message;
        });
    }

    /**
     * Peeks at the head of queueName and returns at most num entries, never more than the queue's
     * current count. Each message is fetched unacked and then requeued at the end, so the queue
     * keeps its messages. Dead-letter headers are copied into dedicated fields, and the remaining
     * headers go into properties as JSON.
     */
    public List<MqMessageEntity> getMessageList(Integer num, String queueName){
        List<MqMessageEntity> resultList = Lists.newArrayList();
        Connection connection = null;
        Channel channel = null;
        try {
            ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
            connection = connectionFactory.createConnection();
            // The channel is transactional, so the requeue below takes effect only when txCommit
            // runs.
            channel = connection.createChannel(true);
            Integer count = this.getMessageCount(channel, queueName);
            // Caps the loop at the queue's current size. For example, with num 50 and 3 messages
            // queued, only 3 basicGet calls are made.
            if(count<num){
                num = count;
            }
            Long tag = 0L;
            while(num>0){
                MqMessageEntity entity = new MqMessageEntity();
                GetResponse response = channel.basicGet(queueName, false);
                // Positions are 1-based in fetch order. handleMessage later counts to the same
                // position to find a message.
                entity.setIndexId(resultList.size()+1);
                // The regex "\\\\" matches a single backslash, so every backslash is removed. For
                // example, {\"a\":1} becomes {"a":1}.
                entity.setMessage(new String(response.getBody()).replaceAll("\\\\",""));
                entity.setDeliveryTag(response.getEnvelope().getDeliveryTag());

                if(response.getProps()!=null && response.getProps().getHeaders()!=null){
                    Map<String,Object> props = response.getProps().getHeaders();
                    Map<String,Object> tempProp = Maps.newHashMap();
                    props.entrySet().stream().forEach(r -> {
                        if(r.getKey().equals("x-first-death-exchange") && r.getValue()!=null){
                            entity.setExchange(new String(r.getValue().toString()));
                        }else if(r.getKey().equals("x-first-death-queue") && r.getValue()!=null){
                            entity.setQueueName(new String(r.getValue().toString()));
                        }else if(r.getKey().equals("x-death") && r.getValue()!=null){
                            String str = r.getValue().toString();
                            // Takes the text between "time=" and the two characters before
                            // "routing-keys" in the header's string form. The +5 skips "time="
                            // itself.
                            str = str.substring(str.indexOf("time=")+5, str.indexOf("routing-keys")-2);
                            if(!ValidatorUtil.isEmpty(str)){
                                try {
                                    // The pattern is the English-locale layout produced by
                                    // java.util.Date.toString. A parse failure is only printed and
                                    // leaves createTime unset.
                                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                                    entity.setCreateTime(sdf.parse(str).getTime());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else if(!r.getKey().equals("x-first-death-reason")){
                            // x-first-death-reason is dropped. Every other header value is
                            // stringified with its backslashes removed.
                            tempProp.put(r.getKey(), new String(r.getValue().toString().replaceAll("\\\\","")));
                        }
                    });
                    if(null!=tempProp && tempProp.size()>0){
                        entity.setProperties(JSONObject.toJSONString(tempProp));
                    }
                }

                resultList.add(entity);
                tag = response.getEnvelope().getDeliveryTag();
                num--;
            }
            // With multiple=true, this rejects every delivery on this channel up to and including
            // the last tag, and requeue=true puts them back. That turns the fetch loop into a
            // non-destructive read.
            channel.basicNack(tag,true,true);
            channel.txCommit();
        } catch (Exception e) {
            // Any broker or parsing failure inside the loop, including one after some messages
            // were fetched, surfaces only as this exception with the original message text.
            throw new ElephantException("获取MQ消息异常："+e.getMessage());
        } finally {
            try {
                if (null!=channel){
                    channel.close();
                }
                if(null!=connection){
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
     * Removes the message at 1-based position indexId, counted from the head of queueName. If
     * isHandle is set, it then publishes message with the given headers to exchange, using
     * sourceQueueName as the routing key.
     */
    public void handleMessage(Integer indexId, String queueName, String exchange, String sourceQueueName, Object message, Map<String,Object> heareds, boolean isHandle){
        Connection connection = null;
        Channel channel = null;
        try {
            ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
            connection = connectionFactory.createConnection();
            channel = connection.createChannel(false);
            List<Long> tempList = Lists.newArrayList();
            // The seed element makes tempList.size() equal the 1-based number of the current
            // fetch, counted before that fetch's tag is added.
            tempList.add(1L);
            Long tag = 0L;
            for(int num=indexId;num>0;num--){
                GetResponse response = channel.basicGet(queueName, false);
                // Acks only the indexId-th fetch. For example, with indexId 3, fetches 1 and 2
                // just record their tag and fetch 3 is acked. With indexId 1, the first fetch is
                // acked and tag stays 0, so nothing is requeued.
                if(tempList.size()==indexId){
                    channel.basicAck(response.getEnvelope().getDeliveryTag(), false);
                }else{
                    tag = response.getEnvelope().getDeliveryTag();
                }
                tempList.add(response.getEnvelope().getDeliveryTag());
            }
            // Requeues everything fetched and not acked, up to and including the last unacked tag.
            if(tag>0L){
                channel.basicNack(tag,true,true);
            }
            // Republishing happens after the ack and the requeue, on a new publish through the
            // template rather than on this channel.
            if(isHandle){
                this.send(exchange, sourceQueueName, message, heareds);
            }
        } catch (Exception e) {
            throw new ElephantException("手动处理MQ消息异常："+e.getMessage());
        } finally {
            try {
                if (null!=channel){
                    channel.close();
                }
                if(null!=connection){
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
     * Returns the ready-message count reported by a passive declare, which fails if the queue does
     * not exist. If channel is null, it opens a temporary connection and channel.
     */
    public Integer getMessageCount(Channel channel, String queueName){
        Integer count = 0;
        Connection connection = null;
        try {
            if(null==channel){
                ConnectionFactory connectionFactory = rabbitTemplate.getConnectionFactory();
                connection = connectionFactory.createConnection();
                channel = connection.createChannel(false);
            }
            AMQP.Queue.DeclareOk declareOk = channel.queueDeclarePassive(queueName);
            count = declareOk.getMessageCount();
        } catch (Exception e) {
            throw new ElephantException("获取MQ消息总数异常："+e.getMessage());
        } finally {
            try {
                // only close a channel opened here, not the caller's
                if (null!=connection && null!=channel){
                    channel.close();
                }
                if(null!=connection){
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

}
