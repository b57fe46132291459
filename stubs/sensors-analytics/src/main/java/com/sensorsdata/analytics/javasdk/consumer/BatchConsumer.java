// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Buffers events and posts them bulkSize at a time; keeps at most maxCacheSize unsent events. */
public class BatchConsumer implements Consumer {
    private final HttpConsumer http;
    private final int bulkSize;
    private final int maxCacheSize;
    private final boolean throwException;
    private final List<Map<String, Object>> buffer = new ArrayList<>();

    public BatchConsumer(String serverUrl, int bulkSize, int timeoutSec, int maxCacheSize, boolean throwException) {
        this.http = new HttpConsumer(serverUrl, timeoutSec);
        this.bulkSize = Math.max(1, bulkSize);
        this.maxCacheSize = Math.max(this.bulkSize, maxCacheSize);
        this.throwException = throwException;
    }

    @Override
    public synchronized void send(Map<String, Object> message) {
        if (buffer.size() >= maxCacheSize) {
            buffer.remove(0);
        }
        buffer.add(message);
        if (buffer.size() >= bulkSize) {
            flush();
        }
    }

    @Override
    public synchronized void flush() {
        while (!buffer.isEmpty()) {
            List<Map<String, Object>> batch = new ArrayList<>(buffer.subList(0, Math.min(bulkSize, buffer.size())));
            try {
                http.post(batch, Collections.emptyMap());
                buffer.subList(0, batch.size()).clear();
            } catch (Exception e) {
                if (throwException) {
                    throw new IllegalStateException("sending events failed", e);
                }
                return;
            }
        }
    }

    @Override
    public void close() {
        // Closing here only flushes; the real BatchConsumer also closes its HTTP client after the
        // final flush.
        flush();
    }
}
