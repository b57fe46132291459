/*
 * Maps each configuration type to the string code it stands for; SettingProperties builds default
 * resource names from these codes, as schema/<code>.json.
 */
package com.calnelor.elephant.image.core.business.consts;

import com.calnelor.general.utils.EnumValue;

/**
 * enum 配置类型
 */
public enum ConfigTypeEnum implements EnumValue<String> {

    BASE("config-base"),
    /**
     * Unlike the other codes this one has no config- prefix, so its default resource is
     * schema/menu.json.
     */
    MENU("menu"),
    WATERMARK("config-watermark"),

    REC_TICKET_CODE("config-recTicketCode"),

    COVER_TICKET("config-coverTicket"),

    DEL_SUB_UNHOOK_TICKET("config-delSubUnHookTicket");

    private final String value;

    ConfigTypeEnum(String code) {
        this.value = code;
    }


    @Override
    public String getValue() {
        return value;
    }
}
