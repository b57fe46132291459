package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity accountVoucher of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class AccountVoucher {
    private LocalDateTime accountingPeriod;
    private String archiveNo;
    private Long archiveTypeId;
    private String archiveTypeName;
    private String archiveTypeNo;
    private String borrowSituation;
    private String borrowStatus;
    private String businessType;
    private String companyCode;
    private Long companyId;
    private String companyName;
    private String custodyFormType;
    private Long directoryId;
    private Long expandId;
    private Long id;
    private String indexStatus;
    private String isManualSort;
    private String orgCode;
    private Long orgId;
    private String paperBorrowSituation;
    private String paperBorrowStatus;
    private LocalDateTime recordTime;
    private String sensitiveFlag;
    private LocalDateTime sortingTime;
    private Long sortingUserId;
    private String sortingUserName;
    private String status;
    private LocalDateTime submitTime;
    private Long submitUserId;
    private String submitUserName;
    private String tags;
    private String tenantCode;
    private Long tenantId;
    private String type;
    private String virtualFlag;
    private Long volumeId;
    private String voucherNo;
    private Long filingApplyUserId;
    private String filingApplyUserName;
    private LocalDateTime filingTime;
    private String filingBackFlag;
    private LocalDateTime filingBackTime;
    private String filingBackOperater;
    private String sensitiveSituation;
    private String materialStatus;
    private String companyTaxNo;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private Long createUserId;
    private String createUserName;
    private Long updateUserId;
    private String updateUserName;

    public static AccountVoucher fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new AccountVoucher());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, AccountVoucher.class);
    }
}
