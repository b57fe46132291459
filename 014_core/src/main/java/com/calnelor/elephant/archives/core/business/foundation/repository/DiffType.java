/*
 * Kinds of change a Diff can report: removed, added or modified.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

public enum DiffType {
    Removed,
    Added,
    Modified
}
