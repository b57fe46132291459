// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.bean;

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

    @Override
    public String toString() {
        return "EventRecord{eventName='" + eventName + "', distinctId='" + distinctId + "', propertyMap=" + propertyMap + "}";
    }
}
