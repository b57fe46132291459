package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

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

    public static Attachement fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new Attachement());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this);
    }
}
