package com.calnelor.ultraman.bpm.support.dto.rsp.task;

import lombok.Data;

/**
 * Extra information of one node; the type tells which kind it carries.
 */
@Data
public class NodeInfoReference {
    private String nodeId;
    private final String type;

    public NodeInfoReference(String type) {
        this.type = type;
    }
}
