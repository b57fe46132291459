/*
 * Maps bill-detail image actions to resource codes and display names, and finds an action by its
 * code.
 */
package com.calnelor.elephant.image.core.business.enums;

import java.util.stream.Stream;

public enum ResourceEnum {
    BILL_DETAILS_HOOK("YX:CJ:XQimage5", "挂接"),
    BILL_DETAILS_EDIT("YX:CJ:XQimage17", "编辑"),
    BILL_DETAILS_UNHOOK("YX:CJ:XQimage17", "脱挂"),
    BILL_DETAILS_DELETE("YX:CJ:XQimage12", "删除");

    private String code;
    private String  name;

    ResourceEnum(String code,String name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The first declared match wins, so the code shared by BILL_DETAILS_EDIT and
     * BILL_DETAILS_UNHOOK always resolves to BILL_DETAILS_EDIT; an unknown or null code yields
     * null.
     */
    public static ResourceEnum fromCode(String code){
        return Stream.of(ResourceEnum.values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
