/*
 * Common voucher fields for period, archive type, company, org, custody and status codes, and
 * volume and directory links, which AccountVoucher extends. fromOQSMap and toOQSMap convert a
 * voucher through OQSMaps using BaseVoucher.class.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity baseVoucher of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class BaseVoucher {
    private LocalDateTime accountingPeriod;
    /**
     * A count held as a String, so arithmetic needs parsing, and a null or non-numeric value fails
     * at that step.
     */
    private String accountDataCount;
    private String archiveNo;
    private Long archiveTypeId;
    private String archiveTypeName;
    private String archiveTypeNo;
    private String businessType;
    private String companyCode;
    private Long companyId;
    private String companyName;
    private String companyTaxNo;
    private String custodyFormType;
    private Long id;
    private String indexStatus;
    private String materialSituation;
    private String orgCode;
    private Long orgId;
    private String sensitiveSituation;
    private String status;
    private Long tenantId;
    private String type;
    private Long volumeId;
    private String voucherNo;
    private String borrowSituation;
    private Long directoryId;
    /**
     * Plain String flag; no setter here checks its value.
     */
    private String virtualFlag;

    public static BaseVoucher fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new BaseVoucher());
    }

    /**
     * A subclass instance passes through AccountVoucher's override instead of this method.
     */
    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, BaseVoucher.class);
    }
}
