/*
 * Binds properties under the message-service prefix into this Spring bean through the Lombok
 * setters, and falls back to the field initialisers when a property is absent.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@ConfigurationProperties(prefix = "message-service")
public class MessageSettings {
    /**
     * 消息中心应用
     */
    private Long appId = 102L;
    /**
     * 电子档案员角色key
     */
    private String roleKey = "5088083212417979516";


}
