/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.service.PlainEntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

public class PlainEntityServiceImpl implements PlainEntityService {

    private final EntityService entityService;

    public PlainEntityServiceImpl(EntityService entityService) {
        this.entityService = entityService;
    }

    private static <T> T get(Either<String, T> either) {
        return either.getOrElseThrow(left -> new IllegalStateException(left));
    }

    private static <T> DataCollection<T> collection(Either<String, Tuple2<Integer, List<T>>> either) {
        Tuple2<Integer, List<T>> found = get(either);
        return new DataCollection<>(found._1, found._2);
    }

    private IEntityClass found(java.util.Optional<IEntityClass> entityClass, String id) {
        return entityClass.orElseThrow(() -> new IllegalStateException("entity class " + id + " not found"));
    }

    @Override
    public IEntityClass load(String boId) {
        return found(entityService.load(boId), boId);
    }

    @Override
    public IEntityClass load(String boId, String version) {
        return found(entityService.load(boId, version), boId);
    }

    @Override
    public IEntityClass loadByCode(String boCode) {
        return found(entityService.loadByCode(boCode), boCode);
    }

    @Override
    public IEntityClass loadByCode(String boCode, String version) {
        return found(entityService.loadByCode(boCode, version), boCode);
    }

    @Override
    public <T> T transactionalExecute(Callable<T> callable) {
        return get(entityService.transactionalExecute(callable));
    }

    @Override
    public Map<String, Object> findOne(IEntityClass entityClass, long id) {
        return get(entityService.findOne(entityClass, id));
    }

    @Override
    public <T> T retryExecute(String key, Supplier<Either<String, T>> supplier) {
        return get(entityService.retryExecute(key, supplier));
    }

    @Override
    public Integer deleteOne(IEntityClass entityClass, Long id) {
        return get(entityService.deleteOne(entityClass, id));
    }

    @Override
    public Integer updateById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        return get(entityService.updateById(entityClass, id, entity));
    }

    @Override
    public Integer updateByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest, Map<String, Object> entity) {
        return transactionalExecute(() -> findByCondition(entityClass, queryRequest).getRows().stream()
                .mapToInt(row -> updateById(entityClass, Long.valueOf(row.get("id").toString()), entity)).sum());
    }

    @Override
    public Integer replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        return get(entityService.replaceById(entityClass, id, entity));
    }

    @Override
    public DataCollection<Map<String, Object>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        return collection(entityService.findByCondition(entityClass, queryRequest));
    }

    @Override
    public DataCollection<Record> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        return collection(entityService.findRecordsByCondition(entityClass, ids, queryRequest));
    }

    @Override
    public DataCollection<Map<String, Object>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        return collection(entityService.findByConditionWithIds(entityClass, ids, queryRequest));
    }

    @Override
    public Long create(IEntityClass entityClass, Map<String, Object> entity) {
        return get(entityService.create(entityClass, entity));
    }

    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        return entityService.count(entityClass, queryRequest);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId) {
        return entityService.loadSonByCode(boCode, tenantId);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version) {
        return entityService.loadSonByCode(boCode, tenantId, version);
    }

    @Override
    public List<IEntityClass> getEntityClasss() {
        return entityService.getEntityClasss();
    }
}
