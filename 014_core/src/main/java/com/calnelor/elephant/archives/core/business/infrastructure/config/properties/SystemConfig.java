/*
 * Holds system settings with their defaults: approval codes per business type, a term of 30, an
 * auto submit type, a comma-joined list of five invoice type codes, and several yes/no flags. The
 * no-args constructor builds the approval code map from the enum, and both map fields end up
 * sharing it.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.config.properties;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.dict.InvoiceType;
import com.calnelor.elephantarchives.dict.SubmitType;
import com.calnelor.elephantarchives.dict.UniteYesNo;

import java.util.Arrays;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class SystemConfig {
    private Map<String, String> defaultBpmCode = Maps.newHashMap();

    private Map<String, String> repeatField;

    private Long term = Long.valueOf("30");

    private String submitType = SubmitType.AUTO.getCode();

    /**
     * The five codes are joined with a bare comma and no spaces, giving one string in the order
     * listed.
     */
    private String downloadInvoiceType =
        Joiner.on(",").join(InvoiceType.CE.getCode(), InvoiceType.SE.getCode(), InvoiceType.CT.getCode(), InvoiceType.CB.getCode(),
            InvoiceType.CD.getCode());

    private String expFlag = UniteYesNo._1.getCode();

    private String volumnContinuative = UniteYesNo._1.getCode();
    private String locationNoContinuative = UniteYesNo._1.getCode();
    private String locationOrderContinuative = UniteYesNo._1.getCode();

    private Map<String, String> bpmCode;

    public SystemConfig() {
        Arrays.asList(ApprovalBusinessEnum.values()).forEach(approval -> {
            // Keys are the enum constant names lowercased, and values are each constant's code, so
            // every ApprovalBusinessEnum value gets one entry.
            defaultBpmCode.put(approval.name().toLowerCase(), approval.getCode());
        });

        // bpmCode refers to the same map object as defaultBpmCode, so a put through either field
        // is seen through the other.
        this.bpmCode = defaultBpmCode;
    }
}
