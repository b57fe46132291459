/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.reader.record;

/** Written as a field value, it clears that field. */
public final class EmptyValue {

    public static final EmptyValue emptyValue = new EmptyValue();

    private EmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
