/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

/** A command on the entities of one entity class (boId), at a version (null: the current one). */
public interface MetaDataLikeCmd {
    String getBoId();

    String version();
}
