/*
 * Holds one active process task together with its module name, path, assets, config and variables;
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.calnelor.ultraman.bpm.support.dto;

import java.util.Map;

import lombok.Data;

@Data
public class ActiveModuleTaskDto {

    private String taskType;
    private String taskInstanceId;
    private String processInstanceId;
    private String processDefinitionId;
    private String taskDefKey;
    private String tenantId;
    private String businessKey;
    private String moduleName;
    private String modulePath;
    private String assets;
    private String config;
    private String json;
    private Map<String, Object> variables;
}
