/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

/** One stored entity (its members are not called by the folders). */
public interface IEntity {
}
