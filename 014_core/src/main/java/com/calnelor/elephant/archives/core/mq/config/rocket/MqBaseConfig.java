/*
 * Holds the shared RocketMQ group id, topic name and name-server address bound from properties
 * under mq.rocket, and the dispatcher reads the topic and group when it registers each listener.
 * The bean exists only when mq.enable is set to "true", because a missing property does not match.
 */
package com.calnelor.elephant.archives.core.mq.config.rocket;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "mq.rocket")
@ConditionalOnProperty(name = "mq.enable", havingValue = "true")
public class MqBaseConfig {
    private String groupId;

    private String topicName;

    private String nameSrvAddr;

    public String getGroupId() {
        return groupId;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getNameSrvAddr() {
        return nameSrvAddr;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public void setNameSrvAddr(String nameSrvAddr) {
        this.nameSrvAddr = nameSrvAddr;
    }
}
