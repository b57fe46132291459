/*
 * Slim process summary response: code, name, app and active-process count, with Lombok-generated
 * accessors and equality.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class ProcessDefinitionSimpleRspDto {
    private String processCodeName;

    private String processCode;

    private String appId;

    private Integer activeProcess;
}
