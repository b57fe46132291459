// Stand-in for the xplat data library (com.calnelor.xplatdata), which is not served.
package com.calnelor.xplatdata.base;

import java.io.Serializable;

/** Base of table entities keyed by a numeric id. */
public class BaseEntity implements Serializable {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
