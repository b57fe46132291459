/*
 * Carries one ConfigSettings record of text-valued settings and flags with its tenant, and
 * converts it to and from a snake_case map. toOQSMap writes only the non-null fields. fromOQSMap
 * reads id with castToLong and every other key with castToString, so the nine non-id fields stay
 * strings in both directions.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ConfigSettings of the image service. */
@Data
public class ConfigSettings implements MetadataConvertable {

    private String emptyUrl;
    private String enable;
    private Long id;
    /**
     * The camel-case name maps to is_check_n_vat_permission, with N becoming its own _n segment,
     * and a read under any other spelling of the key finds nothing.
     */
    private String isCheckNVatPermission;
    private String isDefault;
    private String isMultipurposeTicket;
    private String multipurposeTicketModel;
    private String openResetLevel;
    /**
     * tenant is a String here, unlike the Long tenant of ConfigDictionary, and castToString turns
     * a stored number such as 12 into "12".
     */
    private String tenant;
    /**
     * Kept as text, so a caller that needs a number of seconds must parse it, and nothing here
     * checks that it is numeric.
     */
    private String verifyToAnnexSeconds;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (emptyUrl != null) map.put("empty_url", emptyUrl);
        if (enable != null) map.put("enable", enable);
        if (id != null) map.put("id", id);
        if (isCheckNVatPermission != null) map.put("is_check_n_vat_permission", isCheckNVatPermission);
        if (isDefault != null) map.put("is_default", isDefault);
        if (isMultipurposeTicket != null) map.put("is_multipurpose_ticket", isMultipurposeTicket);
        if (multipurposeTicketModel != null) map.put("multipurpose_ticket_model", multipurposeTicketModel);
        if (openResetLevel != null) map.put("open_reset_level", openResetLevel);
        if (tenant != null) map.put("tenant", tenant);
        if (verifyToAnnexSeconds != null) map.put("verify_to_annex_seconds", verifyToAnnexSeconds);
        return map;
    }

    /**
     * A null map throws NullPointerException; a missing key leaves its field null.
     */
    public static ConfigSettings fromOQSMap(Map<String, ?> map) {
        ConfigSettings entity = new ConfigSettings();
        entity.setEmptyUrl(TypeUtils.castToString(map.get("empty_url")));
        entity.setEnable(TypeUtils.castToString(map.get("enable")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setIsCheckNVatPermission(TypeUtils.castToString(map.get("is_check_n_vat_permission")));
        entity.setIsDefault(TypeUtils.castToString(map.get("is_default")));
        entity.setIsMultipurposeTicket(TypeUtils.castToString(map.get("is_multipurpose_ticket")));
        entity.setMultipurposeTicketModel(TypeUtils.castToString(map.get("multipurpose_ticket_model")));
        entity.setOpenResetLevel(TypeUtils.castToString(map.get("open_reset_level")));
        entity.setTenant(TypeUtils.castToString(map.get("tenant")));
        entity.setVerifyToAnnexSeconds(TypeUtils.castToString(map.get("verify_to_annex_seconds")));
        return entity;
    }
}
