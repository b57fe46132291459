// Stand-in for the business rate limiter (com.calnelor.purchaser.bizratelimiter), which is not served.
package com.calnelor.purchaser.bizratelimiter.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One request passed through a channel: its body, message properties and routing attributes. */
@Getter
@AllArgsConstructor
public class Request {
    private Object body;
    private Map<String, Object> properties;
    private Map<String, Object> attrs;
}
