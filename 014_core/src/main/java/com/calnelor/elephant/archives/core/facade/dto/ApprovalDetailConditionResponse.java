/*
 * Carries a process key, entity code and record id; Lombok generates the accessors.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import lombok.Data;

/**
 * ApprovalDetailConditionResponse
 */
@Data
public class ApprovalDetailConditionResponse {
    private String processKey;
    private String entityCode;
    private Long id;
}
