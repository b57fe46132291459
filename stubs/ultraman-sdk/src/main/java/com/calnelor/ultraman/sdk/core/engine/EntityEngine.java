// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import com.calnelor.ultraman.metadata.domain.vo.DataCollection;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.metadata.entity.IEntityClass;

import java.util.Map;
import java.util.Optional;

/**
 * The entity classes (by id, for a profile, optionally at a version) and their data.
 */
public interface EntityEngine {

    Optional<IEntityClass> load(String boId, String profile);

    Optional<IEntityClass> load(String boId, String profile, String version);

    Optional<Map<String, Object>> findOne(IEntityClass entityClass, long id);

    Long create(IEntityClass entityClass, Map<String, Object> body);

    Integer updateById(IEntityClass entityClass, long id, Map<String, Object> body);

    Integer deleteOne(IEntityClass entityClass, long id);

    DataCollection<Map<String, Object>> findByCondition(IEntityClass entityClass, ConditionQueryRequest request);
}
