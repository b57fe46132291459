/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

public interface EntityService {

    CompletionStage<OperationResult> prepare(IEntityClass entityClass);

    Optional<IEntityClass> load(String boId);

    Optional<IEntityClass> load(String boId, String version);

    Optional<IEntityClass> loadByCode(String boCode);

    Optional<IEntityClass> loadByCode(String boCode, String version);

    <T> Either<String, T> transactionalExecute(Callable<T> callable);

    Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id);

    <T> Either<String, T> retryExecute(String key, Supplier<Either<String, T>> supplier);

    Either<String, Integer> deleteOne(IEntityClass entityClass, Long id);

    Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> entity);

    Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity);

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest);

    Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest);

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest);

    Either<String, Long> create(IEntityClass entityClass, Map<String, Object> entity);

    Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest);

    List<IEntityClass> loadSonByCode(String boCode, String tenantId);

    List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version);

    List<IEntityClass> getEntityClasss();
}
