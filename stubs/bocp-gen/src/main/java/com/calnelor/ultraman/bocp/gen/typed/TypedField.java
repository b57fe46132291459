// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.typed;

/**
 * A field of a generated entity: its code (the key of its value in an entity map) and its value type.
 */
public class TypedField<T> {

    private final Class<T> type;
    private final String code;

    public TypedField(Class<T> type, String code) {
        this.type = type;
        this.code = code;
    }

    public Class<T> type() {
        return type;
    }

    public String code() {
        return code;
    }
}
