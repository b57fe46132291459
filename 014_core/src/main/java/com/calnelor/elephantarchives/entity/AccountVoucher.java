/*
 * Account voucher record built on BaseVoucher that adds sorting, submission, filing, borrowing and
 * audit fields. Lombok supplies getters, setters that return this, equals and hashCode. fromOQSMap
 * fills a fresh instance from a map and toOQSMap turns one back into a map, both through OQSMaps.
 */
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
public class AccountVoucher extends BaseVoucher {
    private String borrowStatus;
    private Long expandId;
    private String isManualSort;
    private String paperBorrowSituation;
    private String paperBorrowStatus;
    private LocalDateTime recordTime;
    private String sensitiveFlag;
    private LocalDateTime sortingTime;
    private Long sortingUserId;
    private String sortingUserName;
    private LocalDateTime submitTime;
    private Long submitUserId;
    private String submitUserName;
    private String tags;
    private String tenantCode;
    private Long filingApplyUserId;
    private String filingApplyUserName;
    private LocalDateTime filingTime;
    private String filingBackFlag;
    private LocalDateTime filingBackTime;
    private String filingBackOperater;
    private String materialStatus;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;
    private Long createUserId;
    private String createUserName;
    private Long updateUserId;
    private String updateUserName;
    private String filingBackReason;

    /**
     * This method is static, so it hides BaseVoucher.fromOQSMap rather than overriding it; the
     * type named at the call site decides which one runs.
     */
    public static AccountVoucher fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new AccountVoucher());
    }

    /**
     * Overrides BaseVoucher.toOQSMap, so a BaseVoucher reference holding an AccountVoucher still
     * runs this version with AccountVoucher.class.
     */
    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, AccountVoucher.class);
    }
}
