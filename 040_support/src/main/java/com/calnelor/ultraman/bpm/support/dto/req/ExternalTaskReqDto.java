/*
 * Carries an external task's instance, process, business key, tenant and workflow identifiers with
 * its variables.
 */
package com.calnelor.ultraman.bpm.support.dto.req;

import java.util.Map;
import lombok.Data;

@Data
public class ExternalTaskReqDto {

    private String taskInstanceId;

    private String processInstanceId;

    private String businessKey;

    private String tenantId;

    private String workFlowName;

    private Map<String, Object> taskVariables;

}
