// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import java.util.List;

import lombok.Data;

@Data
public class SubEntityItem {
    private String code;
    private List<String> fields;
}
