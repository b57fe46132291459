/*
 * Decorates the injected EntityServiceEx so that failed lookups are counted and reported, then
 * passes each result or exception back to the caller unchanged. Every method calls the delegate
 * once. On failure, warning increments the Prometheus counter labelled with a method name and,
 * when an alarm service bean exists, sends a notice with the current trace id and the call
 * arguments.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityServiceEx;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityServiceExWrapper implements EntityServiceEx {

    @Autowired
    private EntityServiceEx entityServiceEx;

    /**
     * Spring injects an empty Optional when no alarm service bean exists, so warning then only
     * counts.
     */
    @Autowired(required = false)
    private  Optional<XplatExceptionAlarmService> alarmService;

    @Autowired
    private Counter ultramanCounter;

    /**
     * The error is wrapped in an UltramanException before it is handed to the alarm service.
     */
    private void warning(String methodName, Exception error, Object... args) {
        ultramanCounter.labels(methodName).inc();
        alarmService.ifPresent(service -> service.createNotice(
                TraceContext.traceId(),
                new UltramanException(error), methodName, args
        ));
    }

    public Either<String, Map<String, Object>> findOneByParentId(IEntityClass entityClass, IEntityClass parentEntityClass, long parentId) {
        Either<String, Map<String, Object>> either = entityServiceEx.findOneByParentId(entityClass, parentEntityClass, parentId);

        // A Left value means a failed lookup without an exception. The warning is raised, but the
        // Left is still returned rather than thrown.
        if (either.isLeft()) {
            warning("createTicket", new UltramanException(either.getLeft()), entityClass.code(), parentEntityClass.code(), parentId);
        }

        return either;
    }

    public List<UltPageBoItem> findPageBos(String pageCode, String tenantCode) {
        try {
            return entityServiceEx.findPageBos(pageCode, tenantCode);
        } catch (Exception e) {
            warning("findPageBos", e, pageCode, tenantCode);
            // The delegate declares no checked exceptions, so catching Exception and rethrowing it
            // keeps the same unchecked exception for the caller.
            throw e;
        }
    }

    public List<DictItem> findDictItems(String enumId, String enumCode) {
        try {
            return  entityServiceEx.findDictItems(enumId, enumCode);
        } catch (Exception e) {
            warning("findDictItems", e, enumId, enumCode);
            throw e;
        }
    }

    public List<DictItem> findDictItemsByCode(String code, String enumCode) {
        try {
            return entityServiceEx.findDictItemsByCode(code, enumCode);
        } catch (Exception e) {
            warning("findDictItemsByCode", e, code, enumCode);
            throw e;
        }
    }
}
