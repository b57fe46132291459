/*
 * Describes one change to a value: its kind plus its new and old values.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

public interface Diff {

    DiffType getType();

    Object getNewValue();

    Object getOldVlaue();
}
