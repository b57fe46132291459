// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect;

import com.alibaba.fastjson.JSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records analytics events; no analytics server is reachable, so each event is written to the log "collect". */
public class SensorsService {

    private static final Logger log = LoggerFactory.getLogger("collect");

    public void record(CollectEvent event) {
        log.info("event {} of {} (login id {}): {}", event.getEventName(), event.getDistinctId(), event.isLoginId(),
                JSON.toJSONString(event.getProperties()));
    }
}
