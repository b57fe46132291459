// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.consumer;

import java.util.Collections;
import java.util.Map;

/** Posts every event at once and fails on any error; writeData false asks the server not to store it (Dry-Run). */
public class DebugConsumer implements Consumer {
    private final HttpConsumer http;
    private final boolean writeData;

    public DebugConsumer(String serverUrl, boolean writeData) {
        this.http = new HttpConsumer(serverUrl, 3);
        this.writeData = writeData;
    }

    @Override
    public void send(Map<String, Object> message) {
        try {
            int status = http.post(Collections.singletonList(message), writeData ? Collections.emptyMap() : Collections.singletonMap("Dry-Run", "true"));
            if (status != 200) {
                throw new IllegalStateException("server answered " + status);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("sending event failed", e);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
