/*
 * Listens on Redisson blocking queues on behalf of one target object, running each given method as
 * the handler for the queue named by its DelayedQueueListener annotation. Spring supplies the
 * application context first, then afterPropertiesSet creates one puller thread per distinct queue
 * name and starts them all. Each puller blocks on its queue and hands every message to the
 * DelayedThreadPoolExecutor pool, which invokes the method; removeAllListener interrupts the
 * pullers so their loops return.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.extention;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.infrastructure.config.thread.executor.DelayedThreadPoolExecutor;
import com.calnelor.elephant.archives.core.business.infrastructure.extention.annotation.DelayedQueueListener;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBlockingQueue;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 类描述：延迟队列监听器，每个监听队列一个拉取线程
 **/
public class DelayedListenerBean<T> implements InitializingBean, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DelayedListenerBean.class);

    private ApplicationContext applicationContext;

    private final T ref;

    private final List<Method> methods;

    /**
     * Maps a queue name to its puller thread; it is filled and read only in afterPropertiesSet and
     * removeAllListener.
     */
    private final Map<String, Thread> threadMap = Maps.newHashMap();

    DelayedListenerBean(T ref, List<Method> methods) {
        this.ref = ref;
        this.methods = methods;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterPropertiesSet() {
        methods.forEach(m -> {
            DelayedQueueListener annotation = m.getAnnotation(DelayedQueueListener.class);
            // Because of putIfAbsent, when two methods name the same queue, only the first in the
            // list gets a thread.
            threadMap.putIfAbsent(annotation.name(), new Thread(() -> {
                final Thread thread = Thread.currentThread();
                boolean initFlag = false;
                RedissonClient client = applicationContext.getBean(RedissonClient.class);
                final RBlockingQueue<T> blockingQueue = client.getBlockingQueue(annotation.name());
                while (true) {
                    if (!initFlag) {
                        initFlag = true;
                        log.info("注册延迟队列监听 主线程:{} 绑定延迟队列:{} 成功", thread.getId(), annotation.name());
                    }
                    T msg;
                    try {
                        // A short pause before each take; an interrupt arriving during it also
                        // ends the loop through the catch below.
                        TimeUnit.MILLISECONDS.sleep(5);
                        msg = blockingQueue.take();
                        // Handing off to the pool lets the puller return to the queue at once, so
                        // with several pool threads consecutive messages may be handled
                        // concurrently and finish out of order.
                        applicationContext.getBean(DelayedThreadPoolExecutor.class).executor().execute(() -> {
                            try {
                                // Exceptions from the method arrive wrapped in
                                // InvocationTargetException and are only logged, so the message is
                                // not retried.
                                m.invoke(ref, msg);
                            } catch (Exception e) {
                                log.error("注册延迟队列监听 队列:{} 数据:{} 执行异常:", annotation.name(), msg, e);
                            }
                        });
                    } catch (InterruptedException e) {
                        log.error("注册延迟队列监听 主线程:{} 获取消息中断异常:", thread.getId(), e);
                        log.info("注册延迟队列监听 主线程:{} 关闭", thread.getId());
                        return;
                    } catch (RuntimeException e) {
                        log.error("注册延迟队列监听 主线程:{} 队列:{} 拉取或分发异常:", thread.getId(), annotation.name(), e);
                    }
                }
            }));
        });
        threadMap.forEach((k, v) -> v.start());
    }

    private void transferDlq(String failQueue, T msg) {
        // For a queue named "orders" this writes to "orders_dlq" with zero delay.
        final String dlqName = failQueue + "_dlq";
        RedisService redisService = SpringContextUtils.getBean(RedisService.class);
        try {
            redisService.addDelayedQueue(dlqName, msg, 0, TimeUnit.SECONDS);
            log.error("注册延迟队列监听 转存{} 成功", failQueue);
        } catch (Exception e) {
            log.error("注册延迟队列监听 转存{} 失败 内容: {}", dlqName, JsonUtils.toJsonString(msg));
        }
    }

    void removeAllListener() {
        threadMap.forEach((k, v) -> v.interrupt());
    }
}
