/*
 * Pairs an entity class with a numeric id so that one stored instance can be addressed, built
 * through of or the constructor and read back through the two getters.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

/**
 * 用来标识一个Instance的Entity ID
 */
public class EntityId {

    private IEntityClass iEntityClass;

    private Long id;

    public static EntityId of(IEntityClass iEntityClass, Long id) {
        return new EntityId(iEntityClass, id);
    }

    public EntityId(IEntityClass iEntityClass, Long id) {
        this.iEntityClass = iEntityClass;
        this.id = id;
    }

    public IEntityClass getiEntityClass() {
        return iEntityClass;
    }

    public Long getId() {
        return id;
    }


    @Override
    public String toString() {
        // Prints the class by its code instead of the whole class object, so the class must be
        // non-null whenever this is called.
        return "EntityId{" +
            "iEntityClass=" + iEntityClass.code() +
            ", id=" + id +
            '}';
    }

}
