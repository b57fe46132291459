/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.converter;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;

public final class IEntityClassHelper {

    private IEntityClassHelper() {
    }

    public static EntityUp toEntityUp(IEntityClass entityClass) {
        return new EntityUp(entityClass);
    }
}
