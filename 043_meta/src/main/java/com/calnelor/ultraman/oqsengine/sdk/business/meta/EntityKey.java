/*
 * Holds an entity class together with a map of field values that picks out one instance. Both
 * references are final, but the map is stored as given, so later changes to the caller's map show
 * through this key.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.Map;

/**
 * 用业务键(字段值)标识一个Instance
 */
public class EntityKey {

    private final IEntityClass schema;

    private final Map<String, Object> businessKey;

    public EntityKey(IEntityClass schema, Map<String, Object> businessKey) {
        this.schema = schema;
        this.businessKey = businessKey;
    }

    public IEntityClass getSchema() {
        return schema;
    }

    public Map<String, Object> getBusinessKey() {
        return businessKey;
    }
}
