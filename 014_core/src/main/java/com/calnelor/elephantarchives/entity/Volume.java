/*
 * Carries one volume record, the widest entity in the package, as a Lombok bean whose chained
 * setters return this. It converts to and from an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity volume of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Volume {
    /**
     * The first eighteen fields, accountingPeriod through warehouseId, are exactly the ones
     * EntityMeta.Volume names, in the same order and with the same Java types. Renaming or
     * retyping one of them means changing its constant too.
     */
    private LocalDateTime accountingPeriod;
    private String businessType;
    private Long companyId;
    private String configArchiveTypeNo;
    /**
     * Deleted and deleteFlag are two independent String fields, and a setter on one leaves the
     * other as it was.
     */
    private String deleted;
    private LocalDateTime endDate;
    private Long id;
    private Long locationId;
    private Long orgId;
    private String paperBorrowSituation;
    private LocalDateTime startDate;
    private String status;
    private Long tenantId;
    /**
     * VolumeCount, voucherMaxNo and voucherMinNo are strings, while volumeOrder is Long. Ordering
     * them as text puts "10" before "9".
     */
    private String volumeCount;
    private String volumeNo;
    private Long volumeOrder;
    private String voucherMaxNo;
    private Long warehouseId;
    private String accountingYear;
    /**
     * The approval fields run from approvalBusinessKey to approvalStatus. ApprovalRejectTime is
     * the only date-time among them, and approvalPendingUserId is a String while the other user
     * ids are Long.
     */
    private String approvalBusinessKey;
    private String approvalFlowNo;
    private String approvalPendingUserId;
    private String approvalProcessInfo;
    private String approvalRejectFlag;
    private String approvalRejectRemark;
    private LocalDateTime approvalRejectTime;
    private String approvalRejecter;
    private String approvalStatus;
    private String borrowSituation;
    private Long boxId;
    private LocalDateTime collectTime;
    private Long collectUserId;
    private String collectUserName;
    private String companyCode;
    private String companyName;
    private LocalDateTime createTime;
    private Long createUserId;
    private String createUserName;
    private String currency;
    private LocalDateTime custodyExpire;
    private String custodyType;
    /**
     * CustodyYear is a Long and custodyExpire a LocalDateTime, and nothing here derives one from
     * the other.
     */
    private Long custodyYear;
    private String deleteFlag;
    private LocalDateTime destroyTime;
    private Long directoryId;
    private String exceptionFlag;
    private String exceptionInfo;
    private Long fileCount;
    private LocalDateTime filingApplyTime;
    private Long filingApplyUserId;
    private String filingApplyUserName;
    private String filingNo;
    private LocalDateTime filingTime;
    private String increaseNo;
    private String materialSituation;
    private String name;
    private String orgCode;
    /**
     * Among the outbound fields, only outboundTime is a LocalDateTime; the rest are strings.
     */
    private String outboundFlag;
    private String outboundOperater;
    private String outboundReason;
    private LocalDateTime outboundTime;
    private String outboundType;
    private Long outsourcerId;
    private String outsourcerLocation;
    private String sensitiveSituation;
    private String signNo;
    private LocalDateTime signTime;
    private String signer;
    private String storageOperator;
    private LocalDateTime storageTime;
    private String tags;
    private String tenantCode;
    private LocalDateTime updateTime;
    private Long updateUserId;
    private String updateUserName;
    private LocalDateTime volumeTime;
    private String volumeUsername;
    private String voucherMinNo;

    /**
     * Hands a new Volume to OQSMaps.fromMap and returns that call's result. Keys and value types
     * in the raw Map go unchecked at compile time.
     */
    public static Volume fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new Volume());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Volume.class);
    }
}
