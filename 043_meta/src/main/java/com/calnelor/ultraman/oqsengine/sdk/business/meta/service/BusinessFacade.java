/*
 * Business-level contract over entity classes: loading a class by code or id, writing and deleting
 * instances by id, by unique key or by condition, reading them back as EntityInstance, following
 * relations from an owner instance, counting and validating bodies. Key-based and relation-based
 * calls are defined in terms of the id-based ones, so an EntityKey or owner is first resolved to
 * an EntityId. The static isAssignableFrom is the type test that EntityInstance.instanceOf relies
 * on.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityKey;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.exception.OptimizeConflictException;

import java.util.Map;
import java.util.Optional;

public interface BusinessFacade {

    //是否可以进行赋值操作
    static boolean isAssignableFrom(IEntityClass left, IEntityClass right) {
        //如果可以赋值(子类)到父类, 则返回true
        //要求:
        // 1. 二者类型相同, 则代表可以赋值
        // 2. 二者的Code不同, 则可以判断, right的父类链中应该可以获取到同样的id
        IEntityClass ptr = right;
        // Equal ids mean the same class, so the answer is true without walking any chain.
        if (right.id() == left.id()) {
            return true;
        }
        //继承路线
        while(ptr.extendEntityClass() != null) {
            ptr = ptr.extendEntityClass();
            if (ptr.id() == left.id()) {
                return true;
            }
        }
        // Reached when right's chain ends at a class with no parent and no id along the way
        // matched left.
        return false;
    }

    //TODO 是否应该把entityFacade的方法反向提取到这里 让Biz了解实现类是谁
    EntityFacade entity();


    /**
     * Resolves the class by its code; the implementation throws when no class has that code.
     */
    IEntityClass load(String code);

    IEntityClass load(Long id);

    //insert
    Long create(IEntityClass entityClass, Map<String, Object> body);

    //save的情况下使用uk进行保存 new 场景, 其中如果ignoreIfExists=true, 则直接返回不进行更新.
    Long saveByUniqueKey(EntityKey entityKey, Map<String, Object> value, boolean ignoreIfExists);

    /**
     * Resolves the key to an instance first; when no row matches, the implementation returns 0 and
     * writes nothing.
     */
    Integer updateByKey(EntityKey entityKey, Map<String, Object> body);

    Integer updateById(EntityId entityId, Map<String, Object> body);

    /**
     * The version is passed through to the store for an optimistic check of the stored row.
     */
    Integer updateById(EntityId entityId, Map<String, Object> body, int version) throws OptimizeConflictException;

    //替换是指针对当前instance的更新, 以当前instance中的值覆盖当前已存在的数据
    Integer replaceById(EntityId entityId, Map<String, Object> body);

    //...version版本操作都可能出现version乐观锁失败的错误
    Integer replaceById(EntityId entityId, Map<String, Object> body, int version) throws OptimizeConflictException;

    Integer replaceByKey(EntityKey entityKey, Map<String, Object> body);

    Integer deleteOne(EntityId entityId);

    Integer deleteByCondition(IEntityClass entityClass, ExpRel search);

    Integer deleteByKey(EntityKey entityKey);

    Optional<EntityInstance> findOne(EntityId entityId);

    Optional<EntityInstance> findOneByKey(EntityKey entityKey);

    DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel search);

    Long countAll(IEntityClass entityClass);

    /**
     * Reads rows of the class at the other end of a one-to-many relation whose relation field
     * points back at the owner's id; range and sort may be null.
     */
    DataCollection<EntityInstance> findAllByRelation(EntityInstance owner, String toManyRelationCode, ExpRange pageQuery, ExpSort sortQuery);
    Long countAllByRelation(EntityInstance owner, String toManyRelationCode);

    /**
     * Follows a many-to-one or one-to-one relation; the implementation returns null rather than
     * throwing when there is nothing to return.
     */
    EntityInstance findOneByRelation(EntityInstance owner, String toOneRelationCode);

    Long count(IEntityClass entityClass, ExpRel condition);

    /**
     * Checks the body against the entity class's fields (required, type, length, pattern); a
     * failure throws with the reason as message.
     */
    void validate(IEntityClass entityClass, Map<String, Object> body);
}
