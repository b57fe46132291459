/*
 * Binds the properties under the xforce.janus prefix into a Spring bean; Lombok generates the
 * accessors, and rpcType stays "http" unless configured otherwise.
 */
package com.calnelor.elephant.basecommon.pubsub;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * PubSub配置信息
 */
@Data
@Component
@ConfigurationProperties(prefix = "xforce.janus")
public class PubSubSettings {
    private String gatewayHost;
    private String authentication;
    private String rpcType = "http";
    private String uiaSign;
    private String sendVerifyAction;
    private String verifyResultDownloadAction;
}
