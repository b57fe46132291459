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
    private String files;
    private String sortingStatus;
    private String attachmentName;
    private String remark;
    private String attachmentCreateUser;
    private LocalDateTime attachmentCreateTime;
    private String origSystem;

    public static Attachement fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new Attachement());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Attachement.class);
    }
}
