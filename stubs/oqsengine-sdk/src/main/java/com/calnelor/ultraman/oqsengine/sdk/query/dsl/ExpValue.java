/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;

public class ExpValue implements ExpNode {

    private final String strValue;

    private ExpValue(String strValue) {
        this.strValue = strValue;
    }

    public static ExpValue from(Object value) {
        return new ExpValue(MemoryStore.text(value));
    }

    public String getStrValue() {
        return strValue;
    }
}
