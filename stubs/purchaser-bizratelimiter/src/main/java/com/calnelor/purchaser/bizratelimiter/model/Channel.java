// Stand-in for the business rate limiter (com.calnelor.purchaser.bizratelimiter), which is not served.
package com.calnelor.purchaser.bizratelimiter.model;

import com.google.common.util.concurrent.RateLimiter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A named channel that hands each submitted request to its sender, no faster than its rate. */
public class Channel {

    private final String code;
    private final RateLimiter rateLimiter;
    private final List<Consumer<Throwable>> exceptionListeners = new CopyOnWriteArrayList<>();
    private volatile Consumer<Request> sender;

    public Channel(String code, double permitsPerSecond) {
        this.code = code;
        this.rateLimiter = RateLimiter.create(permitsPerSecond);
    }

    public String getCode() {
        return code;
    }

    public void register(Consumer<Request> sender) {
        this.sender = sender;
    }

    public void listenException(Consumer<Throwable> listener) {
        exceptionListeners.add(listener);
    }

    /** Waits for a permit, then sends; a failure of the sender goes to the exception listeners. */
    public void submit(Request request) {
        rateLimiter.acquire();
        try {
            if (sender == null) {
                throw new IllegalStateException("channel " + code + " has no sender");
            }
            sender.accept(request);
        } catch (RuntimeException e) {
            exceptionListeners.forEach(listener -> listener.accept(e));
        }
    }
}
