package com.calnelor.elephant.archives.core.business.foundation.vo;

import lombok.Data;

/**
 * An organisation, by id and name.
 */
@Data
public class Org {
    private Long id;
    private String name;

    public Org(Long id) {
        this.id = id;
    }

    public Org(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
