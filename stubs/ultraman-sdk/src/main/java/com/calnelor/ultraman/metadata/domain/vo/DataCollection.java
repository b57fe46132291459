// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo;

import java.util.List;

/** One page of a query's rows, with rowNum the number of rows of all pages. */
public class DataCollection<T> {

    private final Integer rowNum;
    private final List<T> rows;

    public DataCollection(Integer rowNum, List<T> rows) {
        this.rowNum = rowNum;
        this.rows = rows;
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public List<T> getRows() {
        return rows;
    }
}
