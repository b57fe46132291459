package com.calnelor.elephant.archives.core.business.infrastructure.config.thread.support;

import io.vavr.control.Try;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;

public class MdcTaskDecorator implements TaskDecorator {

    /**
     * Decorate the given {@code Runnable}, returning a wrapped
     * {@code Runnable} that carries the caller's MDC context.
     *
     * @param runnable the original {@code Runnable}
     * @return the decorated {@code Runnable}
     */
    @Override
    public Runnable decorate(Runnable runnable) {
        // Captured on the submitting thread, before the task is handed to a pool thread; it may be
        // null when the caller has no MDC.
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        // Any exception thrown by the task is rethrown after the finally step clears MDC, so pooled
        // threads carry no context to the next task.
        return () -> Try.runRunnable(() -> {
            // Null becomes an empty map so the worker never inherits context left by an earlier
            // task.
            MDC.setContextMap(MapUtils.emptyIfNull(contextMap));
            runnable.run();
        }).andFinally(MDC::clear).get();
    }
}
