/*
 * Builds and keeps one HTTP MQClient for the Aliyun RocketMQ choice, which is active when
 * mq.choose is AliRocketMq and mq.enable is true or absent. The client is created once after the
 * property fields are injected. getMqClient recreates it whenever it is null or no longer open
 * before returning it. After closeMqClient, the next getMqClient call builds a fresh client.
 */
package com.calnelor.elephant.archives.core.mq.config.rocket.ali;

import com.aliyun.mq.http.MQClient;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "mq.choose", havingValue = "AliRocketMq")
@ConditionalOnExpression("${mq.enable:true}")
public class RocketMqClient {

    private static final Logger log = LoggerFactory.getLogger(RocketMqClient.class);

    @Value("${mq.rocket.aliyun.http.instanceId}")
    private String instanceId;

    @Value("${mq.rocket.aliyun.http.access_key}")
    private String httpAccessKey;

    @Value("${mq.rocket.aliyun.http.secret_key}")
    private String httpSecretKey;

    @Value("${mq.rocket.nameSrvAddr}")
    private String httpHttpAddr;

    @Value("${mq.rocket.groupId}")
    private String httpGroupId;

    @Value("${mq.rocket.topicName}")
    private String httpTopic;

    private MQClient mqClient;

    @PostConstruct
    private void init() {
        // Runs after the @Value fields are injected, so the address and keys are already set.
        // instanceId, group and topic are not passed to the client here.
        this.mqClient = new MQClient(this.httpHttpAddr, this.httpAccessKey, httpSecretKey);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getHttpAccessKey() {
        return httpAccessKey;
    }

    public String getHttpSecretKey() {
        return httpSecretKey;
    }

    public String getHttpHttpAddr() {
        return httpHttpAddr;
    }

    public String getHttpGroupId() {
        return httpGroupId;
    }

    public String getHttpTopic() {
        return httpTopic;
    }


    /**
     * Replaces the client only when it is missing or closed, then reports whether the resulting
     * client is open.
     */
    public boolean rebuildClient() {
        if (mqClient == null || !mqClient.isOpen()) {
            this.mqClient = new MQClient(this.httpHttpAddr, this.httpAccessKey, httpSecretKey);
        }
        return mqClient.isOpen();
    }

    public MQClient getMqClient() {
        if (mqClient == null || !mqClient.isOpen()) {
            log.warn("MQClient 已关闭,尝试重新链接!,重连情况 :{}", rebuildClient());
            // The log line above has already called rebuildClient. This second call rebuilds only
            // if the client is still not open, and its negated result goes to
            // ValidateUtils.checkArgument with the failure message.
            ValidateUtils.checkArgument(!rebuildClient(), "MQClient 已关闭,尝试重新链接失败!");
        }
        return mqClient;
    }

    public void closeMqClient() {
        this.mqClient.close();
    }
}
