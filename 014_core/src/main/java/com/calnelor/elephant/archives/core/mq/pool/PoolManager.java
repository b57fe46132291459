/*
 * Keeps one process-wide registry that maps a tag to a thread pool built by ThreadPoolFactory.
 * registerPool must run for a tag before getThreadPoolExecutor can return that tag's pool. The
 * fixed core size is exposed so callers can throttle against it.
 */
package com.calnelor.elephant.archives.core.mq.pool;

import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.fatory.ThreadPoolFactory;
import com.calnelor.elephant.archives.core.mq.client.PubSubClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class PoolManager {
    private static final Logger log = LoggerFactory.getLogger(PoolManager.class);

    private final int corePoolSize = 6;

    public final Map<String, ThreadPoolExecutor> poolMap =new HashMap<>();

    public static volatile PoolManager instance = null;

    /**
     * Lazily creates the single instance with double-checked locking on the volatile field.
     */
    public static PoolManager getInstance() {
        if (instance == null) {
            synchronized (PubSubClient.class) {
                if (instance == null) {
                    instance = new PoolManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registering the same tag again replaces its map entry with a new pool; synchronized
     * serialises these writes to the HashMap.
     */
    public synchronized void registerPool(String tag) {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = ThreadPoolFactory.createThreadPoolTaskExecutor(tag,corePoolSize,20,60,0);
        poolMap.put(tag,threadPoolTaskExecutor.getThreadPoolExecutor());
        log.info("tag:{} 内部启用线程池,注册成功!",tag);
    }

    /**
     * Returns null for a tag that was never registered.
     */
    public ThreadPoolExecutor getThreadPoolExecutor(String tag) {
        return poolMap.get(tag);
    }

    public int getCorePoolSize(){
        return corePoolSize;
    }
}
