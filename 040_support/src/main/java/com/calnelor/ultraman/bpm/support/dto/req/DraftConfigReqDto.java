/*
 * Carries a process draft's configuration, BPMN draft and JSON form, plus role and app sets.
 */
package com.calnelor.ultraman.bpm.support.dto.req;

import java.util.Set;
import lombok.Data;

@Data
public class DraftConfigReqDto {

    //模块ID
    private String appId;

    private String processDefName;

    private String processCodeName;

    private String processCode;
    //可视化配置信息
    private String processConfigDetail;
    //草稿架构信息
    private String processBpmnDraft;
    //草稿json
    private String processBpmnDraftJson;
    //描述
    private String description;

    /**
     * Both fields are sets, so duplicate entries collapse.
     */
    private Set<String> dynamicRoles;

    private Set<String> externalAppIds;


}
