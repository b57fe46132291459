/*
 * Forwards a Sentinel BlockException to the alarm service as a SentinelExceptionNotice; when no
 * alarm bean exists the Optional is empty and sendNotice does nothing.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class SentinelAlarm {

    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    public void sendNotice(BlockException e) {
        alarmService.ifPresent(service -> {
            service.createNotice(new SentinelExceptionNotice(e));
        });
    }

}
