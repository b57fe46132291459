/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An entity class; its field, relation and child lists may grow while the service runs. */
public class EntityClass implements IEntityClass {

    private final long id;
    private final String code;
    private final String name;
    private final IEntityClass extendEntityClass;
    private final List<IEntityField> fields = new CopyOnWriteArrayList<>();
    private final List<Relation> relations = new CopyOnWriteArrayList<>();
    private final List<IEntityClass> entityClasss = new CopyOnWriteArrayList<>();
    private final List<IEntityClass> childEntityClasses = new CopyOnWriteArrayList<>();

    public EntityClass(long id, String code, String name, IEntityClass extendEntityClass, Collection<IEntityField> fields) {
        this.id = id;
        this.code = code;
        this.name = name == null ? code : name;
        this.extendEntityClass = extendEntityClass;
        if (fields != null) {
            this.fields.addAll(fields);
        }
        if (extendEntityClass != null) {
            extendEntityClass.childEntityClasses().add(this);
        }
    }

    @Override public long id() { return id; }
    @JsonValue @Override public String code() { return code; }
    @Override public String name() { return name; }
    @Override public List<IEntityField> fields() { return fields; }
    @Override public List<Relation> relations() { return relations; }
    @Override public List<IEntityClass> entityClasss() { return entityClasss; }
    @Override public IEntityClass extendEntityClass() { return extendEntityClass; }
    @Override public Collection<IEntityClass> childEntityClasses() { return childEntityClasses; }
}
