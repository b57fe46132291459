/*
 * Runs one polling thread per distinct queue name found in a bean's annotated methods. Each thread
 * takes elements from the Redisson blocking queue of that name and submits each one to the shared
 * DelayedThreadPool, which calls the method on the bean with the element. setApplicationContext
 * must run before afterPropertiesSet because take fetches the RedissonClient from the context.
 * removeAllListener interrupts the threads to stop them.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.delayed;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.infrastructure.delayed.annotation.DelayedQueueListener;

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
 * 功能描述: 延迟队列监听器，每个队列名启动一个线程从队列中取数据并交给线程池执行
 *
 * @param <T> 监听方法所在的对象类型
 */
public class DelayedListenerBean<T> implements InitializingBean, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DelayedListenerBean.class);
    private ApplicationContext applicationContext;
    private T ref;
    private List<Method> methods;
    /**
     * Keyed by queue name. Because of putIfAbsent, if two methods name the same queue, only the
     * first one seen gets a thread and the second is never called.
     */
    private Map<String, Thread> threadMap = Maps.newHashMap();

    DelayedListenerBean(T ref, List<Method> methods) {
        this.ref = ref;
        this.methods = methods;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
        methods.forEach(m -> {
            DelayedQueueListener annotation = m.getAnnotation(DelayedQueueListener.class);
            threadMap.putIfAbsent(annotation.name(), new Thread(() -> {
                Thread thread = Thread.currentThread();
                // Makes the registration log line appear once per thread, on its first pass.
                boolean initFlag = false;
                while (true) {
                    if (!initFlag) {
                        initFlag = true;
                        log.info("注册延迟队列监听 主线程:{} 绑定延迟队列:{} 成功", thread.getId(), annotation.name());
                    }
                    try {
                        // A 5 ms pause before each blocking take. An interrupt during the pause
                        // also ends the thread through the InterruptedException branch.
                        TimeUnit.MILLISECONDS.sleep(5);
                        T t = take(annotation.name());

                        // The element is handed to the shared pool, so the poller returns to the
                        // queue at once. A rejected task is logged as a runtime exception and
                        // polling continues.
                        DelayedThreadPool.getInstance().getTaskExecutor().execute(() -> {
                            try {
                                // The element is the only argument, so the annotated method must
                                // accept exactly one parameter of a compatible type.
                                m.invoke(ref, t);
                            } catch (Exception e1) {
                                // Reflection errors and exceptions from the listener are logged
                                // here on the pool thread. The element is not put back, and
                                // polling carries on.
                                log.error("注册延迟队列监听 队列:{} 数据:{} 执行异常:", annotation.name(), t, e1);
                            }
                        });
                    } catch (InterruptedException e) {
                        log.error("注册延迟队列监听 主线程:{} 获取消息中断异常:", thread.getId(), e);
                        log.info("注册延迟队列监听 主线程:{} 关闭", thread.getId());
                        // Interruption is the stop signal sent by removeAllListener, so the thread
                        // logs and exits instead of looping.
                        return;
                    } catch (RuntimeException e) {
                        // Other runtime failures, such as a failed queue read, are logged, and the
                        // loop tries again after the next 5 ms pause.
                        log.error("注册延迟队列监听 主线程:{} 队列:{} 获取消息异常:", thread.getId(), annotation.name(), e);
                    }
                }


            }
            ));
        });
        //阻塞轮询实现
        threadMap.forEach((k, v) -> v.start());
    }

    @SuppressWarnings("unchecked")
    private <R> R take(String name) throws InterruptedException {
        // The RedissonClient bean and the queue handle are looked up again on every call. take
        // blocks until an element is available.
        RBlockingQueue<R> blockingQueue = (RBlockingQueue<R>) applicationContext.getBean(RedissonClient.class).getBlockingQueue(name);
        return blockingQueue.take();
    }

    void removeAllListener() {
        // Each thread blocked in take or sleep gets an InterruptedException and returns.
        threadMap.forEach((k, v) -> v.interrupt());
    }

}
