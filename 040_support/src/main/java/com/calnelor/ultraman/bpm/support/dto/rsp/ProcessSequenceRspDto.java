package com.calnelor.ultraman.bpm.support.dto.rsp;

import com.calnelor.ultraman.bpm.support.dto.common.Sequence;
import com.calnelor.ultraman.bpm.support.dto.rsp.task.NodeInfoReference;
import lombok.Data;

import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for these fields; the lists are
 * not initialised, so they stay null until set.
 */
@Data
public class ProcessSequenceRspDto {
    /**
     * process instance id
     */
    private String processInstanceId;

    /**
     * process definition id
     */
    private String processDefinitionId;

    /**
     * sequence start key
     */
    private String sequenceStartKey;

    /**
     * node sequences
     */
    private List<Sequence> sequences;

    /**
     * node references
     */
    private List<NodeInfoReference> nodeInfoRefs;
}
