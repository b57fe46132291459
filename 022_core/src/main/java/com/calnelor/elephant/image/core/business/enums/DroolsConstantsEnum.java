/*
 * Lists the rule-scene codes that check status changes of bills and of tickets. fromCode turns a
 * stored code string back into its constant.
 */
package com.calnelor.elephant.image.core.business.enums;

import java.util.stream.Stream;

public enum DroolsConstantsEnum {
     /**
     * 标签规则：单据状态变更校验
     */
    DROOLS_SCENE_CODE_CHECK_UPDATE_BILL("check_update_bill","校验单据状态变更"),
     /**
     * 标签规则：单证状态变更校验
     */
    DROOLS_SCENE_CODE_CHECK_UPDATE_TICKET("check_update_ticket","校验单证状态变更"),
     ;




    private String code;
    private String name;


    DroolsConstantsEnum(String code, String name) {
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
     * Returns null for null or unmatched input, so callers must handle a missing scene.
     */
    public static DroolsConstantsEnum fromCode(String code) {
        return Stream.of(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
