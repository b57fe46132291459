/*
 * Wraps a Record and answers every EntityInstance call from it. type() returns null here, so id()
 * passes a null class to EntityId.of unless a subclass overrides type().
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta;

import com.calnelor.ultraman.bocp.gen.typed.TypedField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;

import java.util.Map;
import java.util.Optional;

import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 只有值的实例, 类型未知
 */
public class ValueBasedEntityInstance implements EntityInstance {

    protected final Record record;

    public ValueBasedEntityInstance(Record record) {
        this.record = record;
    }

    @Override
    public EntityId id() {
        return EntityId.of(type(), record.getId());
    }

    @Override
    public IEntityClass type() {
        return null;
    }

    @Override
    public <T> Optional<T> into(Class<T> clazz) {
        // This is only a cast of this same object: it gives the object when clazz is one of its
        // own types, such as EntityInstance, and otherwise empty. Nothing is converted.
        return clazz.isInstance(this) ? Optional.of(clazz.cast(this)) : Optional.empty();
    }

    @Override
    public Map<String, Object> value() {
        return record.toMap(null);
    }

    @Override
    public <T> Optional<T> getValue(TypedField<T> field) {
        // The raw value stored under the field's code is converted to the field's declared type by
        // Spring's shared DefaultConversionService; for example, a String "5" becomes 5 for an
        // Integer field. An absent value stays empty.
        return record.get(field.code()).map(v -> DefaultConversionService.getSharedInstance().convert(v, field.type()));
    }

    @Override
    public Optional<Object> getValue(String name) {
        return record.get(name);
    }

    @Override
    public Record getRecord() {
        return record;
    }
}
