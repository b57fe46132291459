/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/** A field by code; "relation.field" names a field of a related entity. */
public class ExpField implements ExpNode {

    private final String name;

    private ExpField(String name) {
        this.name = name;
    }

    public static ExpField field(String name) {
        return new ExpField(name);
    }

    public String getName() {
        return name;
    }
}
