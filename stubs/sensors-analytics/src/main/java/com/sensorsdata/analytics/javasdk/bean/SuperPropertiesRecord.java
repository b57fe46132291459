// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/** Properties sent with every event. */
public class SuperPropertiesRecord {
    private final Map<String, Object> propertyMap;

    private SuperPropertiesRecord(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public Map<String, Object> getPropertyMap() { return propertyMap; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder addProperty(String key, Object value) {
            properties.put(key, value);
            return this;
        }

        public SuperPropertiesRecord build() {
            return new SuperPropertiesRecord(properties);
        }
    }
}
