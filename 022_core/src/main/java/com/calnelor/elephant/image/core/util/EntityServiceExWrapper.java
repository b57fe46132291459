/*
 * Wraps an EntityServiceEx and an UltramanService so every lookup is timed in a Prometheus
 * Summary, labelled by method name. Dictionary lookups delegate to the injected EntityServiceEx,
 * while page business-object settings come from UltramanService and are logged with the caller's
 * context. On failure each method increments the counter, raises a notice through the optional
 * alarm service, and rethrows the same exception. The finally block records the duration whether
 * or not the call failed.
 */
package com.calnelor.elephant.image.core.util;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.image.core.business.infrastructure.port.UltramanService;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityServiceEx;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.prometheus.client.SimpleTimer;
import io.prometheus.client.Summary;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityServiceExWrapper implements EntityServiceEx {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ContextService contextService;

    @Autowired
    private EntityServiceEx entityServiceEx;

    @Autowired
    private UltramanService ultramanService;

    /**
     * Optional and not required, so alarms are skipped when no alarm service bean exists.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    /**
     * Counts failures per method name; ultramanSummary below records call durations in
     * milliseconds.
     */
    @Autowired
    private Counter ultramanCounter;

    @Autowired
    private Summary ultramanSummary;

    //log返回结果
    private void logger(final String methodName, final IEntityClass entityClass, final Either either, final Object... params) {
        // Tenant, user id and display name are read from the request context and may be null.
        String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        String entityCode = null;
        if (entityClass != null) entityCode = entityClass.code();
        // The identity map followed by getOrElseGet logs whichever side the Either holds, the
        // value or the left.
        logger.info("method:{},entity:{},userName:{},userId:{},tenantId:{},params:【{}】,result:【{}】", methodName, entityCode,
                userName,
                userId,
                tenantId,
                JSON.toJSONString(params),
                JSON.toJSONString(either.map(data -> data).getOrElseGet(left -> left)));
    }

    /**
     * Counts the failure before any alarm, so the counter moves even without an alarm service.
     */
    private void warning(final String methodName, final Exception error, final Object... args) {
        ultramanCounter.labels(methodName).inc();
        String traceId = MDC.get("traceId");
        // The trace id is taken out of the MDC after reading, so later log lines on this thread
        // have no traceId.
        MDC.remove("traceId");
        alarmService.ifPresent(service -> {
            List<Object> objs = new ArrayList<>(Arrays.asList(args));
            // Extra alarm arguments follow the caller's: the "env" system property, then the local
            // IP and host name.
            objs.add(System.getProperty("env"));
            try {
                // If the host lookup fails, IP and host name are left out and the notice is still
                // sent.
                InetAddress addr = InetAddress.getLocalHost();
                String ip = addr.getHostAddress();
                String hostName = addr.getHostName();
                objs.add(ip);
                objs.add(hostName);
            } catch (UnknownHostException e1) {
            }
            service.createNotice(traceId, error, methodName, objs.toArray());
        });
    }

    @Deprecated
    public Either<String, Map<String, Object>> findOneByParentId(IEntityClass parentEntity, IEntityClass sonEntity, long id) {
        // Always throws; no lookup is attempted.
        throw new UnsupportedOperationException("findOneByParentId is not support");
    }

    public List<UltPageBoItem> findPageBos(String pageCode, String tenantCode) {
        // Started before the call so the finally block can measure failures too.
        SimpleTimer requestTimer = new SimpleTimer();
        try {
            // Only this method logs its result through logger(); the dictionary lookups do not.
            List<UltPageBoItem> items = ultramanService.pageBoSettings(0L, tenantCode, pageCode).getResult();
            logger("findPageBos", null, Either.right(items), pageCode, tenantCode);
            return items;
        } catch (Exception e) {
            warning("findPageBos", e, pageCode, tenantCode);
            // The original exception propagates after the counter and alarm.
            throw e;
        }
        finally {
            // elapsedSeconds is multiplied by 1000, so 0.25 s is recorded as 250.
            ultramanSummary.labels("findPageBos").observe(requestTimer.elapsedSeconds() * 1000);
        }
    }

    @Override
    public List<DictItem> findDictItems(String enumId, String enumCode) {
        SimpleTimer requestTimer = new SimpleTimer();
        try{
            // Passes straight to the wrapped service; only timing and failure handling are added.
            return entityServiceEx.findDictItems(enumId, enumCode);
        }catch (Exception e){
            warning("findDictItems", e, enumId, enumCode);
            throw e;
        }
        finally {
            ultramanSummary.labels("findDictItems").observe(requestTimer.elapsedSeconds() * 1000);
        }
    }

    @Override
    public List<DictItem> findDictItemsByCode(String code, String enumCode) {
        SimpleTimer requestTimer = new SimpleTimer();
        try{
            // Same delegate-and-measure pattern as findDictItems.
            return entityServiceEx.findDictItemsByCode(code, enumCode);
        }catch (Exception e){
            warning("findDictItemsByCode", e, code, enumCode);
            throw e;
        }
        finally {
            // The summary label is the method name, matching the counter label used in warning.
            ultramanSummary.labels("findDictItemsByCode").observe(requestTimer.elapsedSeconds() * 1000);
        }
    }
}
