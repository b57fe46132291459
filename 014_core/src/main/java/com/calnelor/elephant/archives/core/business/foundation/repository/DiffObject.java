package com.calnelor.elephant.archives.core.business.foundation.repository;

import lombok.Data;

/**
 * One field's change: how it changed and its values before and after.
 */
@Data
public class DiffObject implements Diff {
    private DiffType type;
    private Object newValue;
    /**
     * Keeps this spelling, so its accessors are getOldVlaue and setOldVlaue.
     */
    private Object oldVlaue;
}
