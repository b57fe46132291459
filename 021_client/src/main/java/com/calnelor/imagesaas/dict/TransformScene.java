/*
 * Enum of transform scene codes such as "trans_rec" and "trans_compare_audit", each the lower-case
 * form of its constant name; toString returns that code, while valueOf expects the upper-case
 * name.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary TransformScene. */
public enum TransformScene {
    TRANS_REC("trans_rec", ""),
    TRANS_ANT_ELEC("trans_ant_elec", ""),
    TRANS_LONG_IMG("trans_long_img", ""),
    TRANS_COMPARE_AUDIT("trans_compare_audit", "");

    private final String code;
    private final String desc;

    TransformScene(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return code;
    }
}
