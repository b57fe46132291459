// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import java.util.List;

import lombok.Data;

/** The fields a query returns, and those of related entities. */
@Data
public class EntityItem {
    private List<String> fields;
    private List<SubEntityItem> entities;
}
