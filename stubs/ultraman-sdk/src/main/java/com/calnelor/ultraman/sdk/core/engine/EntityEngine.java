// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import com.calnelor.ultraman.metadata.domain.vo.DataCollection;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.metadata.entity.IEntityClass;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;

/**
 * The entity classes (by id, for a profile, optionally at a version) and their data; a Left holds
 * why an operation failed.
 */
public interface EntityEngine {

    Optional<IEntityClass> load(String boId, String profile);

    Optional<IEntityClass> load(String boId, String profile, String version);

    Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id);

    Either<String, Long> create(IEntityClass entityClass, Map<String, Object> body);

    Either<String, Integer> updateById(IEntityClass entityClass, long id, Map<String, Object> body);

    Either<String, Integer> deleteOne(IEntityClass entityClass, long id);

    Either<String, DataCollection<Map<String, Object>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest request);
}
