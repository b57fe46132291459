// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.alarm.service;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Raises alarms; no alarm channel is reachable, so each alarm is written to the log "alarm" at error level. */
public class AlarmService {

    private static final Logger log = LoggerFactory.getLogger("alarm");

    /** keyValues are name, value pairs that describe the failed call. */
    public void alarm(String traceId, Throwable error, Object... keyValues) {
        StringJoiner detail = new StringJoiner(", ");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            detail.add(keyValues[i] + "=" + keyValues[i + 1]);
        }
        log.error("alarm trace {} [{}]", traceId, detail, error);
    }
}
