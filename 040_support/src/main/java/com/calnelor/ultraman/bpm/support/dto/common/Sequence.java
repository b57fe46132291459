package com.calnelor.ultraman.bpm.support.dto.common;

import lombok.Data;

/**
 * A sequence flow from one node to the next.
 */
@Data
public class Sequence {
    private String sourceRef;
    private String targetRef;
}
