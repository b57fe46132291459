/*
 * Identifiers of a started process instance: its id, definition id and business key.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp;

import lombok.Data;

/**
 * A started process instance.
 */
@Data
public class ProcessInstanceRspDto {
    private String processInstanceId;
    private String processDefinitionId;
    private String businessKey;
}
