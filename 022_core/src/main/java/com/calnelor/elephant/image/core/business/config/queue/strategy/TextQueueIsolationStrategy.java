/*
 * Strategy registered as "text". It adds one fixed suffix taken from the "text" argument, both
 * when listing queues and when choosing one, so message headers never affect it.
 */
package com.calnelor.elephant.image.core.business.config.queue.strategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TextQueueIsolationStrategy implements QueueIsolationStrategy {
    public static final String ARG_VALUE = "text";

    @Override
    public String name() {
        return ARG_VALUE;
    }

    @Override
    public List<String> allQueue(Map<String, Object> args) {
        // A missing argument still yields one suffix, the empty string, so the name ends with the
        // separator, for example "q_".
        String value = ObjectUtils.firstNonNull(MapUtils.getString(args, ARG_VALUE), "");
        return Arrays.asList(value);
    }

    @Override
    public String currQueue(String routeKey, Map<String, Object> args, Map<String, Object> context) {
        return ObjectUtils.firstNonNull(MapUtils.getString(args, ARG_VALUE), "");
    }
}
