/*
 * An empty configuration bean bound to mq.rocket.apache.consumer, created only when mq.choose is
 * ApacheRocketMq and mq.enable is true or absent. It declares no properties, so nothing is bound
 * to it.
 */
package com.calnelor.elephant.archives.core.mq.config.rocket.apache;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "mq.rocket.apache.consumer")
@ConditionalOnProperty(name="mq.choose", havingValue = "ApacheRocketMq")
@ConditionalOnExpression("${mq.enable:true}")
public class RocketMqConsumerConfig {
}
