package com.calnelor.elephant.archives.core.business.infrastructure.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The service account that outer borrow links log in with, and the cookie domain they are shown on.
 */
@Component
@Data
@ConfigurationProperties(prefix = "secure")
public class SecureSettings {
    /**
     * Bound from the secure.* properties, such as secure.username; any left unset stays null.
     */
    private String domain;
    private String showName;
    private String username;
    private String password;
}
