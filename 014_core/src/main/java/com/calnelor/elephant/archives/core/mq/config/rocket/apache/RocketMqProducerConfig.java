/*
 * Binds the producer settings for the Apache RocketMQ choice from mq.rocket.apache.producer, and
 * is active when mq.choose is ApacheRocketMq and mq.enable is true or absent. Spring fills the
 * fields through the setters, and each getter returns the bound value, or null when the property
 * is not set.
 */
package com.calnelor.elephant.archives.core.mq.config.rocket.apache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "mq.rocket.apache.producer")
@ConditionalOnProperty(name="mq.choose", havingValue = "ApacheRocketMq")
@ConditionalOnExpression("${mq.enable:true}")
public class RocketMqProducerConfig {

    private static final Logger log = LoggerFactory.getLogger(RocketMqProducerConfig.class);


    /**
     * Boxed Integer fields keep an unset property as null instead of zero, so readers must allow
     * for null.
     */
    private Integer maxMessageSize;

    private Integer sendMsgTimeOut;

    /**
     * Spring Boot's relaxed binding accepts either retry-times-when-send-failed or
     * retryTimesWhenSendFailed under the prefix, and the same holds for the other two fields.
     */
    private Integer retryTimesWhenSendFailed;

    public Integer getMaxMessageSize() {
        return maxMessageSize;
    }

    public Integer getSendMsgTimeOut() {
        return sendMsgTimeOut;
    }

    public Integer getRetryTimesWhenSendFailed() {
        return retryTimesWhenSendFailed;
    }

    public void setMaxMessageSize(Integer maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public void setSendMsgTimeOut(Integer sendMsgTimeOut) {
        this.sendMsgTimeOut = sendMsgTimeOut;
    }

    public void setRetryTimesWhenSendFailed(Integer retryTimesWhenSendFailed) {
        this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
    }
}
