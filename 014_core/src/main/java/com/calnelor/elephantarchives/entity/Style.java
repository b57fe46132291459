package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity style of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class Style {
    private String enableStatus;
    private String biNo;
    private String businessType;

    public static Style fromOQSMap(Map<String, Object> map) {
        return OQSMaps.fromMap(map, new Style());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, Style.class);
    }
}
