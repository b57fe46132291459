package com.calnelor.elephant.wilmar.image.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The pool that downloads, exports and the push/delete fan-outs run their background work on.
 */
@Configuration
public class ThreadPoolConfig {

    @Bean(destroyMethod = "shutdown")
    public ExecutorService imageThreadPool() {
        // Two threads per processor, e.g. 16 on 8 cores. The queue is unbounded, so extra tasks
        // wait rather than being refused.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }
}
