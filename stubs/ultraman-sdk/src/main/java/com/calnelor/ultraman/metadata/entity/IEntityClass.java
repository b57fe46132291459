// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.entity;

/** An entity class (business object) of the engine. */
public interface IEntityClass {
    String code();
}
