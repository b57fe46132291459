/*
 * Builds a RabbitMQ listener container factory, only when image.ali.rabbit.enabled is "true". It
 * writes a user name and password derived from the configured access key, secret and owner id onto
 * the injected CachingConnectionFactory, turns on recovery, then wraps that factory. Because the
 * connection factory is changed in place, every other user of it gets these settings too.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.mq.amqp.utils.UserUtils;

import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.listener.RabbitListenerContainerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "image.ali.rabbit.enabled", havingValue = "true")
public class AliRabbitConnectionFactoryConfiguration {
    private Logger logger = LoggerFactory.getLogger(getClass());


    @Value("${image.ali.rabbit.access-secret}")
    private String accessKeySeret;

    @Value("${image.ali.rabbit.access-key}")
    private String accessKeyId;

    @Value("${image.ali.rabbit.owner-id}")
    private String resourceOwnerId;

    @Bean
    public RabbitListenerContainerFactory<?> rabbitListenerContainerFactoryProd(CachingConnectionFactory connectionFactory){
        // The owner id goes through BigDecimal so text such as "1.5E3" is accepted and becomes
        // 1500; longValue drops any fraction, and text that is not a number fails bean creation.
        BigDecimal decimal=new BigDecimal(resourceOwnerId);
        String userName = UserUtils.getUserName(accessKeyId, String.valueOf(decimal.longValue()));
        connectionFactory.setUsername(userName);
        connectionFactory.setPassword(getPassword());
        // After a lost connection the client retries every 10 seconds and redeclares its queues,
        // exchanges and bindings.
        connectionFactory.getRabbitConnectionFactory().setAutomaticRecoveryEnabled(true);
        connectionFactory.getRabbitConnectionFactory().setNetworkRecoveryInterval(10000); // 10s
        connectionFactory.getRabbitConnectionFactory().setTopologyRecoveryEnabled(true);

        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);

        return factory;
    }

    private String getPassword() {
        String pass= null;
        try {
            pass = UserUtils.getPassord(accessKeySeret);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            logger.error("获取密码异常"+e.getMessage(),e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return pass;
    }

}
