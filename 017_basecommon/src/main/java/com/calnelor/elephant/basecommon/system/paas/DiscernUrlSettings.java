/*
 * Holds the discern service URLs that Spring Boot binds from properties under xforce.paas.discern:
 * a map of send URLs keyed by integer, and a single get URL.
 */
package com.calnelor.elephant.basecommon.system.paas;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(value="xforce.paas.discern")
public class DiscernUrlSettings {
    /**
     * Map keys come from the property names and must parse as integers.
     */
    private Map<Integer,String> sendUrls;
    private String getUrl;

    public Map<Integer,String> getSendUrls() {
        return sendUrls;
    }

    public void setSendUrls(Map<Integer,String> sendUrls) {
        this.sendUrls = sendUrls;
    }

    public String getGetUrl() {
        return getUrl;
    }

    public void setGetUrl(String getUrl) {
        this.getUrl = getUrl;
    }
}
