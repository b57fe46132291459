/*
 * Strategy registered as "list". Its suffixes come from a comma-separated "list" argument, and the
 * suffix for a message is read from the header named by routeKey.
 */
package com.calnelor.elephant.image.core.business.config.queue.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ListQueueIsolationStrategy implements QueueIsolationStrategy {

    public static final String ARG_VALUE = "list";

    @Override
    public String name() {
        return ARG_VALUE;
    }

    @Override
    public List<String> allQueue(Map<String, Object> args) {
        // StringUtils.split returns null for a missing argument and treats adjacent commas as one,
        // so "a,,b" gives [a, b] and no argument gives an empty list.
        String[] values = StringUtils.split(MapUtils.getString(args, ARG_VALUE), ",");
        return values != null && values.length > 0 ? Arrays.asList(values) : new ArrayList<>();
    }

    @Override
    public String currQueue(String routeKey, Map<String, Object> args, Map<String, Object> context) {
        // A missing header gives "", so queue "q" becomes "q_".
        return ObjectUtils.firstNonNull(MapUtils.getString(context, routeKey), "");
    }
}
