/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

/** The entity class a request to the engine is about. */
public class EntityUp {

    private final IEntityClass entityClass;

    public EntityUp(IEntityClass entityClass) {
        this.entityClass = entityClass;
    }

    public IEntityClass getEntityClass() {
        return entityClass;
    }
}
