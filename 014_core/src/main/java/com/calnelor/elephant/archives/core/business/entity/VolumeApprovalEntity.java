/*
 * Lombok data holder for one approval request covering several volume ids within one directory,
 * with the approval users and a reason.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;

import java.util.List;

import lombok.Data;

@Data
public class VolumeApprovalEntity {

    private List<Long> volumeIds;

    private Long directoryId;

    private List<ApprovalUser> approvalUsers;

    private String reason;
}
