package com.calnelor.elephant.image.core.business.application.calculate.check.config;

import com.alibaba.fastjson.JSON;
import lombok.Data;

import java.util.Map;

/**
 * One check rule as the check engine runs it: from a user config (enable, type, display texts by
 * key) or a system config (enable and type as expressions), with the rule's settings.
 */
@Data
public class CheckConfigDTO {
    private String code;
    private String name;
    private boolean enable;
    private String type;
    private String enableExpression;
    private String typeExpression;
    private String settings;
    private Map<String, String> displayTexts;

    /** The settings (JSON) read as type; a rule with none gets the type's defaults. */
    public <T> T getSettings(Class<T> type) {
        // Null or empty settings parse as "{}", giving an instance with the type's field defaults
        // instead of null. Malformed JSON makes fastjson throw a JSONException.
        return JSON.parseObject(settings == null || settings.isEmpty() ? "{}" : settings, type);
    }
}
