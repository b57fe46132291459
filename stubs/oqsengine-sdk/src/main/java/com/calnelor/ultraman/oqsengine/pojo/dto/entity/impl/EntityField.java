/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

public class EntityField implements IEntityField {

    private final long id;
    private final String name;
    private final String cnName;
    private final FieldType type;
    private final FieldConfig config;
    private final String dictId;
    private final String defaultValue;

    public EntityField(long id, String name, String cnName, FieldType type, FieldConfig config, String dictId, String defaultValue) {
        this.id = id;
        this.name = name;
        this.cnName = cnName;
        this.type = type;
        this.config = config == null ? new FieldConfig() : config;
        this.dictId = dictId;
        this.defaultValue = defaultValue;
    }

    public EntityField(long id, String name, FieldType type) {
        this(id, name, null, type, null, null, null);
    }

    @Override public long id() { return id; }
    @Override public String name() { return name; }
    @Override public String cnName() { return cnName; }
    @Override public FieldType type() { return type; }
    @Override public FieldConfig config() { return config; }
    @Override public String dictId() { return dictId; }
    @Override public String defaultValue() { return defaultValue; }
}
