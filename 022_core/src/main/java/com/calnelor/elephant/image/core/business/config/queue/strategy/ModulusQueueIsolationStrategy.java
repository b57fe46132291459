/*
 * Strategy registered as "modulus". The "size" argument splits a queue into that many numbered
 * buckets, and a message's bucket is chosen from the current time rather than from its content.
 */
package com.calnelor.elephant.image.core.business.config.queue.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.MapUtils;

public class ModulusQueueIsolationStrategy implements QueueIsolationStrategy {

    public static final String ARG_VALUE = "size";

    @Override
    public String name() {
        return "modulus";
    }

    @Override
    public List<String> allQueue(Map<String, Object> args) {
        int size = MapUtils.getIntValue(args, ARG_VALUE, 0);
        // A missing, non-numeric, zero or negative size falls back to 0 here, which yields no
        // buckets.
        if (size <= 0) {
            return new ArrayList<>();
        }
        // A size of 3 gives ["0", "1", "2"].
        return IntStream.range(0, size).mapToObj(Integer::toString).collect(Collectors.toList());
    }

    @Override
    public String currQueue(String routeKey, Map<String, Object> args, Map<String, Object> context) {
        int size = MapUtils.getIntValue(args, ARG_VALUE, 0);
        if (size <= 0) {
            return "";
        }
        // Since the millisecond clock is non-negative, the result always falls within the buckets
        // listed by allQueue. For example, at time ...1234 with size 3, the result is "1".
        return Long.toString(System.currentTimeMillis() % size);
    }
}
