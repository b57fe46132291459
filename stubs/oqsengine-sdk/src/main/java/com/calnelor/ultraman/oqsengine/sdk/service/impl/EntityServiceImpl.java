/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;
import com.calnelor.ultraman.oqsengine.sdk.store.QueryConditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** The entity service over the in-process store; versions are not kept, so every version is the current one. */
public class EntityServiceImpl implements EntityService {

    private static final int RETRIES = 3;
    private static final String NOT_FOUND = "未查询到记录";
    private static final String NO_RECORD = "No record found";

    private final MemoryStore store;

    public EntityServiceImpl(MemoryStore store) {
        this.store = store;
    }

    @Override
    public CompletionStage<OperationResult> prepare(IEntityClass entityClass) {
        store.metadata().save(entityClass);
        return CompletableFuture.completedFuture(new OperationResult(OperationResult.Code.OK, "", 0, null));
    }

    @Override
    public Optional<IEntityClass> load(String boId) {
        return store.metadata().load(boId);
    }

    @Override
    public Optional<IEntityClass> load(String boId, String version) {
        return load(boId);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode) {
        return Optional.ofNullable(boCode).map(store.metadata()::loadByCode);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode, String version) {
        return loadByCode(boCode);
    }

    @Override
    public <T> Either<String, T> transactionalExecute(Callable<T> callable) {
        return store.transactional(callable);
    }

    @Override
    public Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id) {
        return store.findOne(entityClass, id).map(r -> r.toMap(null))
                .<Either<String, Map<String, Object>>>map(Either::right)
                .orElseGet(() -> Either.left(NOT_FOUND + ": " + entityClass.code() + " " + id));
    }

    @Override
    public <T> Either<String, T> retryExecute(String key, Supplier<Either<String, T>> supplier) {
        Either<String, T> result = supplier.get();
        for (int i = 1; i < RETRIES && result.isLeft(); i++) {
            result = supplier.get();
        }
        return result;
    }

    @Override
    public Either<String, Integer> deleteOne(IEntityClass entityClass, Long id) {
        return Either.right(store.delete(entityClass, id));
    }

    @Override
    public Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        return updated(store.update(entityClass, id, entity, false), entityClass, id);
    }

    private static Either<String, Integer> updated(int rows, IEntityClass entityClass, Long id) {
        return rows > 0 ? Either.right(rows) : Either.left(NO_RECORD + ": " + entityClass.code() + " " + id);
    }

    @Override
    public Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        return updated(store.update(entityClass, id, entity, true), entityClass, id);
    }

    private DataCollection<Record> query(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest request) {
        ConditionQueryRequest r = request == null ? new ConditionQueryRequest() : request;
        return store.query(entityClass, ids, QueryConditions.of(r), QueryConditions.sort(entityClass, r.getSort()),
                r.getPageNo(), r.getPageSize(), r.getStringKeys());
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        return findByConditionWithIds(entityClass, null, queryRequest);
    }

    @Override
    public Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        DataCollection<Record> found = query(entityClass, ids, queryRequest);
        return Either.right(Tuple.of(found.getRowNum(), found.getRows()));
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        DataCollection<Record> found = query(entityClass, ids, queryRequest);
        return Either.right(Tuple.of(found.getRowNum(), found.getRows().stream()
                .map(r -> r.toMap(queryRequest == null ? null : queryRequest.getStringKeys())).collect(Collectors.toList())));
    }

    @Override
    public Either<String, Long> create(IEntityClass entityClass, Map<String, Object> entity) {
        return Either.right(store.create(entityClass, entity));
    }

    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        return store.query(entityClass, null, QueryConditions.of(queryRequest), null, null, null, null).getRowNum();
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId) {
        return loadByCode(boCode).map(c -> new ArrayList<>(c.childEntityClasses())).orElseGet(ArrayList::new);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version) {
        return loadSonByCode(boCode, tenantId);
    }

    @Override
    public List<IEntityClass> getEntityClasss() {
        return store.metadata().all();
    }
}
