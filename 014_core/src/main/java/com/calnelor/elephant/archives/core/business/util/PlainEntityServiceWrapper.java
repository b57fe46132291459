/*
 * Spring component that implements PlainEntityService mostly by handing each call unchanged to an
 * injected PlainEntityService. Callers reach entity metadata loading, queries, creates, updates,
 * transactions and retries through it. count alters the query's paging before delegating.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.service.PlainEntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlainEntityServiceWrapper implements PlainEntityService {

    private static final Logger log = LoggerFactory.getLogger(PlainEntityServiceWrapper.class);
    /**
     * Page 1 with size 1 is forced on every count request.
     */
    private static final Integer PAGE_NO_ONE = 1;
    private static final Integer PAGE_SIZE_ONE = 1;
    private static final Integer PAGE_SIZE_ALL = 1000;
    @Autowired
    private PlainEntityService plainEntityService;
    // 业务报警通知
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @Autowired
    private Counter ultramanCounter;

    @Autowired
    private RedisUtils redisUtils;

    private void warning(String methodName, Exception error, Object... args) {
        ultramanCounter.labels(methodName).inc();
        alarmService.ifPresent(service -> service.createNotice(TraceContext.traceId(), error, methodName, args));
    }

    /**
     * Same result as loadByCode with a single argument.
     */
    public IEntityClass getEntityClass(String entityCode) {
        return plainEntityService.loadByCode(entityCode);
    }

    @Override
    public IEntityClass load(String boId) {
        return plainEntityService.load(boId);
    }

    @Override
    public IEntityClass load(String boId, String version) {
        return plainEntityService.load(boId, version);
    }

    @Override
    public IEntityClass loadByCode(String boCode) {
        return plainEntityService.loadByCode(boCode);
    }

    @Override
    public IEntityClass loadByCode(String boCode, String version) {
        return plainEntityService.loadByCode(boCode, version);
    }

    @Override
    public <T> T transactionalExecute(Callable<T> callable) {
        return plainEntityService.transactionalExecute(callable);
    }

    @Override
    public Map<String, Object> findOne(IEntityClass entityClass, long id) {
        return plainEntityService.findOne(entityClass, id);
    }

    @Override
    public <T> T retryExecute(String s, Supplier<Either<String, T>> supplier) {
        return plainEntityService.retryExecute(s, supplier);
    }

    public Integer deleteOne(IEntityClass entityClass, Long id) {
        return 0;
    }

    public Integer updateById(IEntityClass iEntityClass, Long id, Map<String, Object> map) {
        return 0;
    }

    @Override
    public Integer updateByCondition(IEntityClass iEntityClass, ConditionQueryRequest conditionQueryRequest, Map<String, Object> map) {
        return plainEntityService.updateByCondition(iEntityClass, conditionQueryRequest, map);
    }

    @Override
    public Integer replaceById(IEntityClass iEntityClass, Long id, Map<String, Object> map) {
        return plainEntityService.replaceById(iEntityClass, id, map);
    }

    @Override
    public DataCollection<Map<String, Object>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        return plainEntityService.findByCondition(entityClass, queryRequest);
    }

    @Override
    public DataCollection<Record> findRecordsByCondition(IEntityClass entityClass, List<Long>  ids, ConditionQueryRequest queryRequest) {
        return plainEntityService.findRecordsByCondition(entityClass, ids, queryRequest);
    }

    @Override
    public DataCollection<Map<String, Object>> findByConditionWithIds(IEntityClass entityClass, List<Long>  ids, ConditionQueryRequest queryRequest) {
        return plainEntityService.findByConditionWithIds(entityClass, ids, queryRequest);
    }

    @Override
    public Long create(IEntityClass entityClass, Map<String, Object> entity) {
        return plainEntityService.create(entityClass, entity);
    }

    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        // These setters mutate the caller's ConditionQueryRequest, which afterwards still holds
        // page 1 with size 1. A null request throws here before the delegate is reached.
        queryRequest.setPageNo(PAGE_NO_ONE);
        queryRequest.setPageSize(PAGE_SIZE_ONE);
        // The count is expected to come from the delegate's own total, not from the single-row
        // page.
        return plainEntityService.count(entityClass,queryRequest);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId) {
        return plainEntityService.loadSonByCode(boCode, tenantId);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version) {
        return plainEntityService.loadSonByCode(boCode, tenantId, version);
    }

    @Override
    public List<IEntityClass> getEntityClasss() {
        return plainEntityService.getEntityClasss();
    }

}
