/*
 * Borrow application holding applicant contacts, the requested period, approval workflow state,
 * authorisation details, borrow and return times, loss and overdue flags, and audit fields. Lombok
 * generates accessors whose setters return this, and OQSMaps converts the record to and from a
 * map.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity borrowApplyInfo of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class BorrowApplyInfo {
    private String address;
    /**
     * Nothing here checks that applyEndTime falls after applyStartTime; both are zone-less
     * LocalDateTime values.
     */
    private LocalDateTime applyEndTime;
    private LocalDateTime applyStartTime;
    private String approvalBusinessKey;
    /**
     * Held as a String, unlike the Long authUserId, borrowUserId and audit user ids.
     */
    private String approvalPendingUserId;
    private String approvalProcessInfo;
    private String approvalRejectFlag;
    private String approvalRejectRemark;
    private LocalDateTime approvalRejectTime;
    private String approvalRejecter;
    private String approvalStatus;
    private LocalDateTime authTime;
    private String authTypes;
    private Long authUserId;
    private String authUsername;
    /**
     * A duration kept as free text; no unit or parsing is defined here.
     */
    private String borrowDuration;
    private String borrowLendUsername;
    private String borrowMail;
    private String borrowNo;
    private String borrowPhone;
    private String borrowSituation;
    private LocalDateTime borrowTime;
    private String borrowUserCode;
    private Long borrowUserId;
    private String borrowUsername;
    private String channel;
    private Long companyId;
    private String companyName;
    private String content;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String deleteFlag;
    private String departmentName;
    private String fileType;
    private String flowNo;
    private Long id;
    /**
     * Flags such as loseFlag and overdueFlag are Strings, so their setters accept any value.
     */
    private String loseFlag;
    private Long orgId;
    private String overdueFlag;
    private String position;
    private String reason;
    private String remark;
    /**
     * Independent of borrowTime; this class enforces no order between them.
     */
    private LocalDateTime returnTime;
    private String status;
    private String tenantCode;
    private Long tenantId;
    private String type;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;

    public static BorrowApplyInfo fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new BorrowApplyInfo());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, BorrowApplyInfo.class);
    }
}
