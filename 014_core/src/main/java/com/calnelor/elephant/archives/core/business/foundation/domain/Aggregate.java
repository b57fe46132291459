/*
 * Marks a serializable domain aggregate root identified by a Long id.
 */
package com.calnelor.elephant.archives.core.business.foundation.domain;

import java.io.Serializable;

public interface Aggregate extends Serializable {

    Long getId();
}
