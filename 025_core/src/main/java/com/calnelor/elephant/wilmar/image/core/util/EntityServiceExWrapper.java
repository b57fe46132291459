/*
 * Decorates the injected EntityServiceEx. Each method delegates the call and logs the result with
 * the caller's tenant and user, which the private logger helper reads from ContextService. On
 * failure, warning increments ultramanCounter and may raise an alarm, and the method then ends in
 * an exception; findOneByParentId is the exception to this, since it returns a no-record Left as
 * it is. Failures arrive either as a Left result, which is turned into UltramanException, or as an
 * exception from the delegate, which is rethrown unchanged after warning.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityServiceEx;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 对EntityServiceEx中的方法添加日志和异常监控
 */

@Component
public class EntityServiceExWrapper implements EntityServiceEx {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ContextService contextService;

    @Autowired
    private EntityServiceEx entityServiceEx;

    /**
     * Spring injects an empty Optional when no XplatExceptionAlarmService bean exists; in that
     * case warning only increments the counter.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @Autowired
    private Counter ultramanCounter;

    /**
     * A non-numeric tenant id and a missing one are both logged as a null tenantId, because
     * parseLong(null) also throws NumberFormatException. The result is printed as JSON of
     * whichever side the Either holds, so errors and data share one field.
     */
    private void logger(String methodName, IEntityClass entityClass, Either either, Object... params) {
        Long tenantId = null;
        try {
            tenantId = Long.parseLong(contextService.get(ContextKeys.StringKeys.TENANTID_KEY));
        } catch (NumberFormatException e) {
            tenantId = null;
        }
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        String entityCode = null;
        if (entityClass != null) {
            entityCode = entityClass.code();
        }
        logger.info("method:{},entity:{},userName:{},userId:{},tenantId:{},params:【{}】,result:【{}】", methodName, entityCode, userName, userId, tenantId, JSON.toJSONString(params), JSON.toJSONString(either.map(data -> data).getOrElseGet(left -> left)));
    }

    private void warning(String methodName, Exception error, Object... args) {
        // The counter is labelled by method name, so each wrapped method gets its own failure
        // series.
        ultramanCounter.labels(methodName).inc();
        alarmService.ifPresent(service -> {
            // The alarm arguments are the caller's args, then the env system property, then the
            // host IP and host name; if the local host lookup fails, those last two are left out.
            List<Object> objs = new ArrayList<>(Arrays.asList(args));
            objs.add(System.getProperty("env"));
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String ip = addr.getHostAddress();
                String hostName = addr.getHostName();
                objs.add(ip);
                objs.add(hostName);
            } catch (UnknownHostException e) {

            }
            service.createNotice(TraceContext.traceId(), error, methodName, objs.toArray());
        });
    }

    @Override
    public Either<String, Map<String, Object>> findOneByParentId(IEntityClass parentEntity, IEntityClass sonEntity, long id) {
        Either<String, Map<String, Object>> either = entityServiceEx.findOneByParentId(parentEntity, sonEntity, id);
        logger("findOneByParentId", sonEntity, either, id);
        // A Left mentioning 未查询到记录 is treated as no match and returned to the caller as a Left
        // instead of being thrown; any other Left becomes an exception.
        if (either.isLeft() && !either.getLeft().contains("未查询到记录")) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findOneByParentId", e, parentEntity.code(), sonEntity.code(), id);
            throw e;
        }
        return either;
    }

    @Override
    public List<UltPageBoItem> findPageBos(String pageCode, String tenantCode) {
        try {
            List<UltPageBoItem> items = entityServiceEx.findPageBos(pageCode, tenantCode);
            // Successful lists are wrapped in Either.right only so the shared logger can print
            // them; exceptions from the delegate skip logging and go straight to warning.
            logger("findPageBos", null, Either.right(items), pageCode, tenantCode);
            return items;
        } catch (Exception e) {
            warning("findPageBos", e, pageCode, tenantCode);
            throw e;
        }
    }

    @Override
    public List<DictItem> findDictItems(String enumId, String enumCode) {
        try {
            List<DictItem> items = entityServiceEx.findDictItems(enumId, enumCode);
            logger("findDictItems", null, Either.right(items), enumId, enumCode);
            return items;
        } catch (Exception e) {
            warning("findDictItems", e, enumId, enumCode);
            throw e;
        }
    }

    @Override
    public List<DictItem> findDictItemsByCode(String code, String enumCode) {
        try {
            List<DictItem> items = entityServiceEx.findDictItemsByCode(code, enumCode);
            logger("findDictItemsByCode", null, Either.right(items), code, enumCode);
            return items;
        } catch (Exception e) {
            warning("findDictItemsByCode", e, code, enumCode);
            throw e;
        }
    }
}
