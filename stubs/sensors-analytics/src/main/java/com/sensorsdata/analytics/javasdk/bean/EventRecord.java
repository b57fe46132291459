// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk, not served on Maven Central).
package com.sensorsdata.analytics.javasdk.bean;

import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.util.LinkedHashMap;
import java.util.Map;

/** One event of a user (distinctId) with its properties. */
public class EventRecord {
    private final String eventName;
    private final String distinctId;
    private final Map<String, Object> propertyMap;

    private EventRecord(String eventName, String distinctId, Map<String, Object> propertyMap) {
        this.eventName = eventName;
        this.distinctId = distinctId;
        this.propertyMap = propertyMap;
    }

    public String getEventName() { return eventName; }
    public String getDistinctId() { return distinctId; }
    public Map<String, Object> getPropertyMap() { return propertyMap; }

    public static Builder builder() { return new Builder(); }

    @Override
    public String toString() {
        return "EventRecord{eventName='" + eventName + "', distinctId='" + distinctId + "', propertyMap=" + propertyMap + "}";
    }

    public static class Builder {
        private String eventName;
        private String distinctId;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setEventName(String eventName) { this.eventName = eventName; return this; }
        public Builder setDistinctId(String distinctId) { this.distinctId = distinctId; return this; }
        public Builder addProperty(String key, Object value) { properties.put(key, value); return this; }

        public EventRecord build() throws InvalidArgumentException {
            if (eventName == null || eventName.isEmpty() || distinctId == null || distinctId.isEmpty()) {
                throw new InvalidArgumentException("eventName and distinctId are required");
            }
            return new EventRecord(eventName, distinctId, properties);
        }
    }
}
