/*
 * Pairs a task definition ID with its task type.
 */
package com.calnelor.ultraman.bpm.support.dto;

import com.calnelor.ultraman.bpm.support.enums.BpmTaskType;
import lombok.Data;

@Data
public class NodeTaskTypeDto {
    private String taskDefId;
    private BpmTaskType bpmTaskType;

    /**
     * With this constructor present, Lombok generates no no-arg constructor.
     */
    public NodeTaskTypeDto(String taskDefId, BpmTaskType bpmTaskType) {
        this.taskDefId = taskDefId;
        this.bpmTaskType = bpmTaskType;
    }

}
