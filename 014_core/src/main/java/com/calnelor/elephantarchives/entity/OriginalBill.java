/*
 * Carries one originalBill record as a Lombok bean with chained setters, converted to and from an
 * untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity originalBill of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class OriginalBill {
    /**
     * BillNo, custodyFormType and tenantId are the three fields EntityMeta.OriginalBill gives
     * typed codes.
     */
    private String billNo;
    private String custodyFormType;
    private Long tenantId;
    private String companyCode;
    private Long id;
    /**
     * The material, sensitive and borrow status/situation strings, along with sortingStatus,
     * custodyFormType and companyCode, appear under the same names on OriginalTicket.
     */
    private String materialStatus;
    private String sensitiveFlag;
    private String sensitiveSituation;
    private String borrowStatus;
    private String borrowSituation;
    private String sortingStatus;
    private String businessType;
    private String materialSituation;

    public static OriginalBill fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new OriginalBill());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, OriginalBill.class);
    }
}
