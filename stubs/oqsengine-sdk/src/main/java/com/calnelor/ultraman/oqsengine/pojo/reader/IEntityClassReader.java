/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.reader;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;

import java.util.Optional;

/** Reads fields of an entity class, its parent and its related classes ("relation.field"). */
public class IEntityClassReader {

    private final IEntityClass entityClass;

    public IEntityClassReader(IEntityClass entityClass) {
        this.entityClass = entityClass;
    }

    public IEntityClass getEntityClass() {
        return entityClass;
    }

    public Optional<IEntityField> column(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return entityClass.field(name);
        }
        IEntityClass related = getRelatedEntityClass(name.substring(0, dot));
        return related == null ? Optional.empty() : related.field(name.substring(dot + 1));
    }

    public IEntityClass getRelatedEntityClass(String relationName) {
        for (IEntityClass c = entityClass; c != null; c = c.extendEntityClass()) {
            Optional<Relation> relation = c.relations().stream().filter(r -> r.getName().equalsIgnoreCase(relationName)).findFirst();
            if (relation.isPresent()) {
                return c.entityClasss().stream()
                        .filter(x -> x.code().equals(relation.get().getEntityClassName())).findFirst().orElse(null);
            }
        }
        return null;
    }
}
