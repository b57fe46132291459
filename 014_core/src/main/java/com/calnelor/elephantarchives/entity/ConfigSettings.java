/*
 * Carries one configSettings record as a Lombok bean with chained setters, converted to and from
 * an untyped map through OQSMaps.
 */
package com.calnelor.elephantarchives.entity;

import com.calnelor.elephantarchives.metadata.OQSMaps;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Entity configSettings of the archives entity model; fields map to snake_case keys.
 */
@Data
@Accessors(chain = true)
public class ConfigSettings {
    private String bpmCode;
    private String checkVolumeNoFlag;
    private String downloadInvoiceType;
    private String dumpFlag;
    private String encryptionFlag;
    private String encryptionMethod;
    private String expFlag;
    private String locationNoContinuative;
    private String locationOrderContinuative;
    private String repeatField;
    private String salt;
    private String submitType;
    private Long term;
    /**
     * UploadFileCount and uploadFileSize are boxed Long, so an absent value stays null rather than
     * zero. Unboxing either to long without a null check throws NullPointerException.
     */
    private Long uploadFileCount;
    private Long uploadFileSize;
    private String uploadFileType;
    private String volumnContinuative;
    private String waterMarkResourceCode;

    /**
     * Takes a raw Map, so keys and values go unchecked at compile time. It hands a new
     * ConfigSettings to OQSMaps.fromMap and returns that call's result as is.
     */
    public static ConfigSettings fromOQSMap(Map map) {
        return OQSMaps.fromMap(map, new ConfigSettings());
    }

    public Map<String, Object> toOQSMap() {
        return OQSMaps.toMap(this, ConfigSettings.class);
    }
}
