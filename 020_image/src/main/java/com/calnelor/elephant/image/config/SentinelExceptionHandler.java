/*
 * Static fallback for requests blocked by Sentinel, taking a GetTicketDataRequest plus the
 * BlockException. It logs the blocking rule and returns an ok response carrying a throttle message
 * instead of raising an error.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentinelExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(SentinelExceptionHandler.class);

    public static CommonResponse<Map<String, Object>> handleException(GetTicketDataRequest request, BlockException e) {
        // Logs the limit app and the resource name of the rule that did the blocking.
        log.error("{} - {}",  e.getRuleLimitApp(), e.getRule().getResource());
        return CommonResponse.ok("资源被限流");
    }

}
