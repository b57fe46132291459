/*
 * Wraps every method annotated with RabbitListener to add optional duplicate filtering and manual
 * acknowledgement. The advice picks the Message and Channel out of the listener's arguments, and
 * when filtering is enabled and the message has an id, it looks up a Redis key built from that id.
 * A key that already exists marks a duplicate, which is acked in manual mode and skipped.
 * Otherwise the listener runs, the key is stored with an expiry, and the delivery is acked. Any
 * throwable ends in a nack without requeue, again only in manual mode.
 */
package com.calnelor.elephant.basecommon.rabbitmq;

import com.rabbitmq.client.Channel;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.io.IOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * rabbitmq处理
 * 1.切面上记录手动ack
 * 2.对应用层重复消息处理
 */
@Aspect
@Component
public class RabbitmqAspect {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    //redis存储的前缀
    public static final String MESSAGE_KEY = "elephant:mq:%s";
    //手动ack
    public static final String ACKNOWLEDGE_MODE_MANUAL = "manual";

    @Autowired
    private RedisUtils redisUtils;

    /**
     * When false, no Redis lookup or write happens and every delivery reaches the listener.
     */
    @Value("${mq.limit.enable:false}")
    private boolean limitEnable;

    /**
     * Passed as the expiry argument to redisUtils.set for each recorded message id.
     */
    @Value("${mq.limit.time:1800}")
    private int limitTime;

    /**
     * Any value other than "manual" (case ignored), including this default, means the aspect never
     * acks or nacks; the container settles the delivery.
     */
    @Value("${spring.rabbitmq.listener.simple.acknowledge-mode:''}")
    private String acknowledgeMode;

    /**
     * 切点
     */
    @Pointcut("@annotation(org.springframework.amqp.rabbit.annotation.RabbitListener)")
    public void rabbitMqPoint() {

    }


    @Around("rabbitMqPoint()")
    public void afterRun(JoinPoint joinPoint) {

        Message message = null;
        Channel channel = null;
        try {
            // If a listener declares more than one Message or Channel argument, the last one of
            // each type wins.
            if (null != joinPoint.getArgs()) {
                for (Object object : joinPoint.getArgs()) {

                    if (object instanceof Message) {
                        message = (Message) object;
                    } else if (object instanceof Channel) {
                        channel = (Channel) object;
                    }
                }
            }
            // Both stay null unless the duplicate check runs, and the recording step below checks
            // the same conditions.
            String messageKey = null;
            String messageId = null;

            // Errors in the duplicate check are logged, and the listener still runs as if the
            // message were new.
            try {
                if (null != message && null != channel) {

                    logger.info("messageProperties: {}", message.getMessageProperties());
                    //有messageId,检查是否已消费过
                    messageId = message.getMessageProperties().getMessageId();
                    if (limitEnable && ValidatorUtil.isNotEmpty(messageId)) {
                        // For example, a message id of abc gives the key elephant:mq:abc.
                        messageKey = String.format(MESSAGE_KEY, messageId);
                        Object value = redisUtils.get(messageKey);
                        logger.debug("messageKey:{}, value:{}", messageKey, value);
                        // A non-null value means an earlier run of this message finished without
                        // throwing.
                        if (null != value) {
                            logger.info("拦截重复messageId:{}", messageId);
                            //手动ack，防堵塞
                            try {
                                if (ACKNOWLEDGE_MODE_MANUAL.equalsIgnoreCase(acknowledgeMode)) {
                                    // The false flag acks only this delivery tag, not earlier
                                    // unacked ones.
                                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                                    logger.info("手动ack消息，messageId:{}，deliveryTag:{}", messageId, message.getMessageProperties().getDeliveryTag());
                                }

                            } catch (IOException ioEx) {
                                logger.error("手动ack异常", ioEx);
                            }
                            // Skips the listener, the Redis write and the second ack.
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("mq防重故障", ex);
            }

            //真正调用方法
            ((ProceedingJoinPoint) joinPoint).proceed();

            if (null != message && null != channel) {
                //有messageId,记录快照
                if (limitEnable && ValidatorUtil.isNotEmpty(messageId)) {
                    logger.info("messageId已成功消费:{}", message.getMessageProperties().getMessageId());
                    // With the default of 1800, a redelivery of the same id within that expiry is
                    // treated as a duplicate.
                    redisUtils.set(messageKey, true, limitTime);
                }

                //手动ack
                try {
                    // Acking comes after the key is stored, so a later redelivery of this id is
                    // already marked as seen.
                    if (ACKNOWLEDGE_MODE_MANUAL.equalsIgnoreCase(acknowledgeMode)) {
                        channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                        logger.info("手动ack消息，messageId:{}，deliveryTag:{}", messageId, message.getMessageProperties().getDeliveryTag());
                    }

                } catch (IOException ioEx) {
                    logger.error("手动ack异常", ioEx);
                }
            }

        } catch (Throwable th) {
            // Catches failures from the listener and from the recording step.
            logger.error("mq处理异常", th);
            try {
                // In manual mode, nack with requeue=false, so the message is not put back on the queue. It goes to
                // a dead-letter exchange only if the queue has one. In other modes the container settles it.
                if (null != message && null != channel && ACKNOWLEDGE_MODE_MANUAL.equalsIgnoreCase(acknowledgeMode))
                    channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
            } catch (IOException ex) {
                logger.error("连接rabbitmq通道异常：{}", ex.getMessage());
            }
        }
    }



}
