/*
 * Dictionary of rule outcomes, pairing the codes "warn", "reject" and "exception" with Chinese
 * labels for warning, rejecting receipt and flagging an exception. name() is the uppercase form of
 * each code.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 规则策略 (dictionary of the archives entity model)
 */
public enum RuleStrategy {
    WARN("warn", "警告"),
    REJECT("reject", "拒收"),
    EXCEPTION("exception", "异常");

    private final String code;
    private final String desc;

    RuleStrategy(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
