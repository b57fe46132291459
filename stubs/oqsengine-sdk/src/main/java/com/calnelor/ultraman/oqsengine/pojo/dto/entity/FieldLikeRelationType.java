/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

public enum FieldLikeRelationType {
    ONE2ONE("OneToOne"), ONE2MANY("OneToMany"), MANY2ONE("ManyToOne"), MANY2MANY("ManyToMany");

    private final String name;

    FieldLikeRelationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
