/*
 * Attachment record with its number, name, creator and origin system, links to company, org,
 * tenant and account data type, and String status fields for custody, material, sensitivity,
 * borrowing and sorting. Lombok setters return this, and OQSMaps converts the record to and from a
 * map.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity attachement of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Attachement {
    private String attachmentNo;
    private String accountDataTypeNo;
    private String companyCode;
    private Long id;
    private String businessType;
    private String custodyFormType;
    private String materialStatus;
    private String sensitiveFlag;
    private String sensitiveSituation;
    private String borrowStatus;
    private String borrowSituation;
    private String sortingStatus;
    private String attachmentName;
    private String remark;
    private String attachmentCreateUser;
    /**
     * Zone-less LocalDateTime; the class declares no separate audit timestamps besides this one.
     */
    private LocalDateTime attachmentCreateTime;
    private String origSystem;
    private String materialSituation;
    private Long accountDataTypeId;
    private String accountDataTypeName;
    private Long companyId;
    private String companyName;
    private Long orgId;
    private String orgCode;
    private String tenantCode;
    /**
     * Kept alongside tenantCode, and setting one does not update the other.
     */
    private Long tenantId;

    public static Attachement fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new Attachement());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Attachement.class);
    }
}
