/*
 * Hands monitor points to an optional worker's buffer without blocking and reports whether each
 * one was accepted. Both the worker and the callback are optional beans. With no worker, a point
 * is dropped with a warning. With no callback, a rejected point is only logged.
 */
package com.calnelor.monitor.sdk;

import com.calnelor.monitor.sdk.dto.MonitorPoint;
import com.calnelor.monitor.sdk.service.Callback;
import com.calnelor.monitor.sdk.service.MonitorAnalyticsWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MonitorAnalytics {

    private static final Logger log = LoggerFactory.getLogger(MonitorAnalytics.class);

    @Autowired(required = false)
    private MonitorAnalyticsWorker analyticsWorker;

    @Autowired(required = false)
    private Callback callback;

    /**
     * Returns early with only a warning when no worker bean exists, so the callback is not told
     * about the lost point.
     */
    public void addEvent(MonitorPoint monitorPoint) {
        if (null == analyticsWorker) {
            log.warn("analyticsWorker is null");
            return;
        }
        String eventType = monitorPoint.getEventType();
        // The size is read before offering, so the logged size leaves out this point.
        int bufferSize = analyticsWorker.getBuffer().size();
        // The callback hears only about points the buffer refuses, and it runs before the error is
        // logged.
        if (!analyticsWorker.getBuffer().offer(monitorPoint)) {
            if (null != callback) {
                callback.onFailed(monitorPoint);
            }
            log.error("Failed to load monitor data into the cache.The cache current size is {}. event is {}",
                    bufferSize, eventType);
            return;
        }
        log.info("Successfully save monitor data to cache.The cache current size is {}. event is {}",
                bufferSize, eventType);
    }

}
