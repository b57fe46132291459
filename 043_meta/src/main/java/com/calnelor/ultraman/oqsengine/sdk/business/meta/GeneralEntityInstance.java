/*
 * Adds a fixed entity class to the value-only instance. type() returns that class, so the
 * inherited id() builds its EntityId from it instead of from null.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;

/**
 * 带类型的实例
 */
public class GeneralEntityInstance extends ValueBasedEntityInstance {

    private final IEntityClass type;

    public GeneralEntityInstance(Record record, IEntityClass type) {
        super(record);
        this.type = type;
    }

    @Override
    public IEntityClass type() {
        return type;
    }
}
