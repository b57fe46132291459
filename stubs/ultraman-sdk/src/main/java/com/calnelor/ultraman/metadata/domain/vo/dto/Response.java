// Stand-in for the entity-engine SDK com.calnelor.ultraman.metadata (not served).
package com.calnelor.ultraman.metadata.domain.vo.dto;

import lombok.Data;

/** The body of the settings service's answers. */
@Data
public class Response<T> {
    private T result;
}
