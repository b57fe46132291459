package com.calnelor.ultraman.oqsengine.sdk.business.meta;

import com.calnelor.ultraman.bocp.gen.typed.TypedField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;

import java.util.Map;
import java.util.Optional;

/**
 * 运行期间的每一个实例的信息, 包含id和type type可能是null
 */
public interface EntityInstance {

    /**
     * Passes type() as the child side; an instance whose type is null is not an instance of any
     * class.
     */
    default boolean instanceOf(IEntityClass entityClass) {
        IEntityClass type = type();
        return type != null && BusinessFacade.isAssignableFrom(entityClass, type);
    }

    EntityId id();

    //可能有各种各样的实例, 比如自己的实例, 只带ID的instance
    IEntityClass type();

    //将当前的实例转换为指定类型的entity instance
    <T> Optional<T> into(Class<T> clazz);

    Map<String, Object> value();

    <T> Optional<T> getValue(TypedField<T> field);

    /**
     * Looked up by plain field name; findOneByRelation reads related ids through this with a
     * "relation.id" key.
     */
    Optional<Object> getValue(String name);

    //读到的原始记录
    Record getRecord();

}
