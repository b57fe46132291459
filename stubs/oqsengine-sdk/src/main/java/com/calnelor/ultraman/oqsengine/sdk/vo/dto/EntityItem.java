/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** The fields to return, and those of related entities. */
@Data
public class EntityItem {
    private List<String> fields = new ArrayList<>();
    private List<SubEntityItem> entities = new ArrayList<>();
}
