/*
 * Holds per-node assignment inputs keyed by task definition ID, so each node gets at most one
 * fixed user and one candidate role, each tagged with its tenant.
 */
package com.calnelor.ultraman.bpm.support.dto.req;

import java.util.Map;
import lombok.Data;

@Data
public class DynamicUserDto {

    //指定人参数， key是任务节点定义ID
    private Map<String, DynamicUser> assignees;

    //候选人组参数, key是任务节点定义ID
    private Map<String, DynamicCandidate> candidateRoles;

    @Data
    public static class DynamicUser {
        // 该用户所在租户ID
        private String tenantCode;
        // 用户ID
        private String accountId;
    }

    @Data
    public static class DynamicCandidate {
        // 该角色所在租户ID
        private String tenantCode;
        // 用户组CODE
        private String roleCode;
    }

}
