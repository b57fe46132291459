// Stand-in for the business rate limiter (com.calnelor.purchaser.bizratelimiter), which is not served.
package com.calnelor.purchaser.bizratelimiter.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An application's rate-limited channels by code. */
public class Application {

    private final Map<String, Channel> channels = new ConcurrentHashMap<>();

    /** Each channel code with its rate in requests per second. */
    public Application(Map<String, Double> rates) {
        rates.forEach((code, rate) -> channels.put(code, new Channel(code, rate)));
    }

    /** The channel of that code, or null when it is not registered. */
    public Channel loadChannel(String code) {
        return channels.get(code);
    }
}
