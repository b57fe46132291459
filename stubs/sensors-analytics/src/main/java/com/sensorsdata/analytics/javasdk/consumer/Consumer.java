// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.consumer;

import java.util.Map;

/** Receives each tracked event as a map and delivers it to the server. */
public interface Consumer {
    void send(Map<String, Object> message);

    void flush();

    void close();
}
