/*
 * Empty serializable base type for handler configuration; handlers cast it to their own subtype.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation;

import java.io.Serializable;

public class RelationConfig implements Serializable {
}
