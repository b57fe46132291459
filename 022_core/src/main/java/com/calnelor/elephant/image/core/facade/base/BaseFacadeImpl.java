/*
 * Spring service implementation of the entity facade; each operation forwards its arguments
 * unchanged to the injected PlainEntityServiceWrapper and returns that wrapper's result as is,
 * with no validation, mapping or error handling of its own.
 */
package com.calnelor.elephant.image.core.facade.base;

import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class BaseFacadeImpl implements BaseFacade {

    /**
     * Set through the Lombok-generated constructor for final fields; it is the sole backend for
     * all six methods, so their behaviour on null, missing or failing input is whatever the
     * wrapper does.
     */
    private final PlainEntityServiceWrapper plainEntityService;

    @Override
    public DataCollection<Map<String, Object>> findByCondition(String entityCode, ConditionQueryRequest queryRequest) {
        return plainEntityService.findByCondition(entityCode, queryRequest);
    }
    
    @Override
    public Integer count(String entityCode, ConditionQueryRequest queryRequest) {
        return plainEntityService.count(entityCode, queryRequest);
    }

    @Override
    public Map<String, Object> findOne(String entityCode, Long id) {
        return plainEntityService.findOne(entityCode, id);
    }

    @Override
    public Long create(String entityCode, Map<String, Object> entityValue) {
        return plainEntityService.create(entityCode, entityValue);
    }

    @Override
    public Integer updateById(String entityCode, Long id, Map<String, Object> entityValue) {
        return plainEntityService.updateById(entityCode, id, entityValue);
    }

    @Override
    public Integer deleteOne(String entityCode, Long id) {
        return plainEntityService.deleteOne(entityCode, id);
    }
}
