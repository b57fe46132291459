// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk;

import com.sensorsdata.analytics.javasdk.bean.EventRecord;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.consumer.Consumer;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Turns each event, with the super properties, into a track message for the consumer. */
public class SensorsAnalytics implements ISensorsAnalytics {
    private final Consumer consumer;
    private final Map<String, Object> superProperties = new ConcurrentHashMap<>();

    public SensorsAnalytics(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void registerSuperProperties(SuperPropertiesRecord record) {
        record.getPropertyMap().forEach((k, v) -> {
            if (v != null) {
                superProperties.put(k, v);
            }
        });
    }

    @Override
    public void track(EventRecord record) throws InvalidArgumentException {
        // This stub rejects only a null record; the real SDK also checks event and property names
        // and value types, throwing InvalidArgumentException when they break its rules.
        if (record == null) {
            throw new InvalidArgumentException("event record is null");
        }
        Map<String, Object> properties = new LinkedHashMap<>(superProperties);
        properties.putAll(record.getPropertyMap());
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "track");
        message.put("event", record.getEventName());
        message.put("distinct_id", record.getDistinctId());
        message.put("time", System.currentTimeMillis());
        message.put("properties", properties);
        consumer.send(message);
    }

    @Override
    public void shutdown() {
        consumer.close();
    }
}
