/*
 * Sends one event record to Sensors Analytics through the injected client, logging the record
 * first.
 */
package com.calnelor.elephant.basecommon.monitor;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.EventRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;

/**
 * 神策数据分析工具
 */
public class SensorsUtils {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ISensorsAnalytics sensorsAnalytics;

    /**
     * 发送神策数据
     *
     * @param eventRecord
     */
    @Async
    public void sendSensorsData(EventRecord eventRecord) {
        // @Async runs this on a Spring task executor when it is called through the bean proxy, so
        // the caller does not wait; exceptions from track are logged here and never reach the
        // caller.
        logger.info("sendSensorsData:{}", eventRecord);
        try {
            sensorsAnalytics.track(eventRecord);
        } catch (Exception e) {
            logger.error("sendSensorsData:{},异常", eventRecord, e);
        }
    }
}
