/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface IEntityClass {
    long id();

    String code();

    String name();

    /** The own fields, without the parent's. */
    List<IEntityField> fields();

    /** A field of this class or of its parent, by name. */
    default Optional<IEntityField> field(String name) {
        for (IEntityClass c = this; c != null; c = c.extendEntityClass()) {
            Optional<IEntityField> f = c.fields().stream().filter(x -> x.name().equals(name)).findFirst();
            if (f.isPresent()) {
                return f;
            }
        }
        return Optional.empty();
    }

    List<Relation> relations();

    /** The related entity classes. */
    List<IEntityClass> entityClasss();

    IEntityClass extendEntityClass();

    Collection<IEntityClass> childEntityClasses();
}
