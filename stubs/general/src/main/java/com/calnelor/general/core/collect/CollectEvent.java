// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect;

import java.util.LinkedHashMap;
import java.util.Map;

/** One analytics event: its name, whose it is and its properties. */
public class CollectEvent {

    private final String eventName;
    private final String distinctId;
    private final boolean loginId;
    private final Map<String, Object> properties;

    private CollectEvent(Builder builder) {
        this.eventName = builder.eventName;
        this.distinctId = builder.distinctId;
        this.loginId = builder.loginId;
        this.properties = new LinkedHashMap<>(builder.properties);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEventName() {
        return eventName;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public boolean isLoginId() {
        return loginId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public static class Builder {
        private String eventName;
        private String distinctId;
        private boolean loginId;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder eventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public Builder distinctId(String distinctId) {
            this.distinctId = distinctId;
            return this;
        }

        public Builder isLoginId(boolean loginId) {
            this.loginId = loginId;
            return this;
        }

        public Builder addProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public Builder addProperties(Map<String, Object> values) {
            properties.putAll(values);
            return this;
        }

        public CollectEvent build() {
            return new CollectEvent(this);
        }
    }
}
