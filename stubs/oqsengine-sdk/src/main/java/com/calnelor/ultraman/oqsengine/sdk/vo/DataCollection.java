/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo;

import java.util.Collections;
import java.util.List;

/** Rows of one page and the number of rows matching in all. */
public class DataCollection<T> {

    private final Integer rowNum;
    private final List<T> rows;

    public DataCollection(Integer rowNum, List<T> rows) {
        this.rowNum = rowNum;
        this.rows = rows;
    }

    public static <T> DataCollection<T> empty() {
        return new DataCollection<>(0, Collections.emptyList());
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public List<T> getRows() {
        return rows;
    }
}
