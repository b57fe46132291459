/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/** The entity service with plain results; a failure throws. */
public interface PlainEntityService {

    IEntityClass load(String boId);

    IEntityClass load(String boId, String version);

    IEntityClass loadByCode(String boCode);

    IEntityClass loadByCode(String boCode, String version);

    <T> T transactionalExecute(Callable<T> callable);

    Map<String, Object> findOne(IEntityClass entityClass, long id);

    <T> T retryExecute(String key, Supplier<Either<String, T>> supplier);

    Integer deleteOne(IEntityClass entityClass, Long id);

    Integer updateById(IEntityClass entityClass, Long id, Map<String, Object> entity);

    /** Updates every row the condition finds. */
    Integer updateByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest, Map<String, Object> entity);

    Integer replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity);

    DataCollection<Map<String, Object>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest);

    DataCollection<Record> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest);

    DataCollection<Map<String, Object>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest);

    Long create(IEntityClass entityClass, Map<String, Object> entity);

    Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest);

    List<IEntityClass> loadSonByCode(String boCode, String tenantId);

    List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version);

    List<IEntityClass> getEntityClasss();
}
