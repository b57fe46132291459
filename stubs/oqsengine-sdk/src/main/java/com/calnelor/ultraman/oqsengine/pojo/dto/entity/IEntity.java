/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import java.util.Map;

/** One stored entity: its id, its class and its values. */
public interface IEntity {
    long id();

    IEntityClass entityClass();

    Map<String, Object> values();
}
