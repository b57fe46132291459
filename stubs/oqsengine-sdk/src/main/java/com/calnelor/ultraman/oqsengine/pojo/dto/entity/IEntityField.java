/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

public interface IEntityField {
    long id();

    String name();

    String cnName();

    FieldType type();

    FieldConfig config();

    String dictId();

    String defaultValue();
}
