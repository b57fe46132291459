/*
 * Generic entity data operations keyed by an entity code string, with records passed as
 * field-name-to-value maps: conditional query, count, fetch by id, create, update by id and
 * delete.
 */
package com.calnelor.elephant.image.core.facade.base;

import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;

public interface BaseFacade {
    DataCollection<Map<String, Object>> findByCondition(String entityCode, ConditionQueryRequest queryRequest);

    Integer count(String entityCode, ConditionQueryRequest queryRequest);

    Map<String, Object> findOne(String entityCode, Long id);

    Long create(String entityCode, Map<String, Object> entityValue);

    Integer updateById(String entityCode, Long id, Map<String, Object> entityValue);

    Integer deleteOne(String entityCode, Long id);
}
