/*
 * Collects monitor points in a bounded queue, exposed through getBuffer, and sends them to
 * MonitorFacade.monitor from one scheduler thread. Setup runs only when a facade bean is injected;
 * otherwise getBuffer returns null. A shutdown hook runs a last flush for points still queued at
 * exit.
 */
package com.calnelor.monitor.sdk.service;

import com.calnelor.monitor.sdk.MonitorFacade;
import com.calnelor.monitor.sdk.dto.MonitorPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

@Component
public class MonitorAnalyticsWorker {

    private static final Logger log = LoggerFactory.getLogger(MonitorAnalyticsWorker.class);

    /**
     * Spring cron with a seconds field; the default fires every second.
     */
    @Value("${monitoring-platform.client.corn:0/1 * * * * ?}")
    private String corn;

    /**
     * Queue bound: once this many points wait, inserts block or fail, depending on the queue
     * method the producer calls.
     */
    @Value("${monitoring-platform.client.capacity:500}")
    private Integer capacity;

    private ThreadPoolTaskScheduler scheduler;

    private LinkedBlockingQueue<MonitorPoint> buffer;

    @Autowired(required = false)
    private MonitorFacade monitorFacade;

    @PostConstruct
    void init() {
        // The scheduler check keeps a repeated init from adding a second hook and scheduler.
        if (null == scheduler && null != monitorFacade) {

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log.info("Triggered MonitorAnalyticsWorker flush when the program is closed.");
                flush();
            }));

            buffer = new LinkedBlockingQueue<>(capacity);
            scheduler = new ThreadPoolTaskScheduler();
            // One thread, so scheduled flushes never overlap; the shutdown hook's flush runs on
            // its own thread.
            scheduler.setPoolSize(1);
            scheduler.setThreadNamePrefix("mpc");
            scheduler.setWaitForTasksToCompleteOnShutdown(true);
            scheduler.initialize();
            scheduler.schedule(this::flush, new CronTrigger(corn));
        }
    }

    private List<MonitorPoint> drainFromBuffer() {
        List<MonitorPoint> messages = new ArrayList<>();
        // drainTo moves the queued points into a fresh list, so each point is taken by only one
        // flush, even when the hook and the scheduler drain at once.
        buffer.drainTo(messages);
        return messages;
    }

    private void flush() {
        List<MonitorPoint> monitorPoints = drainFromBuffer();
        if (monitorPoints.isEmpty()) {
            return;
        }
        // Counts only points the facade took without throwing; e.g. 3 drained with one failure
        // logs flush[2].
        int suc = 0;
        for (MonitorPoint monitorPoint: monitorPoints) {
            try {
                monitorFacade.monitor(monitorPoint);
                suc ++;
            } catch(Exception e) {
                log.error("MonitorAnalyticsWorker flush error", e);
            }
        }
        log.info("MonitorAnalyticsWorker monitorPoints flush[{}]", suc);
    }

    public Integer getCapacity() {
        return capacity;
    }

    public LinkedBlockingQueue<MonitorPoint> getBuffer() {
        return buffer;
    }
}
