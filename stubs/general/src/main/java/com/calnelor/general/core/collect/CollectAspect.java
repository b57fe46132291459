// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect;

import com.calnelor.general.core.collect.annotation.Collect;
import com.calnelor.general.core.collect.support.CollectContext;
import com.calnelor.general.core.collect.support.CollectHolder;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/** Runs a @Collect method with a fresh collect context and records what it reported as one event. */
@Aspect
public class CollectAspect {

    private final SensorsService sensorsService;

    public CollectAspect(SensorsService sensorsService) {
        this.sensorsService = sensorsService;
    }

    @Around("@annotation(collect)")
    public Object around(ProceedingJoinPoint point, Collect collect) throws Throwable {
        CollectHolder.put(new CollectContext());
        try {
            return point.proceed();
        } catch (Throwable e) {
            CollectHolder.get().addErrors(String.valueOf(e.getMessage()));
            throw e;
        } finally {
            CollectContext context = CollectHolder.get();
            CollectHolder.clear();
            Map<String, Object> properties = context.toProperties();
            Object user = context.get("user_uniq_id");
            sensorsService.record(CollectEvent.builder()
                    .eventName(collect.appInfo().getValue() + ":" + collect.eventName().name())
                    .distinctId(user == null ? "0" : user.toString())
                    .isLoginId(user != null)
                    .addProperties(properties)
                    .build());
        }
    }
}
