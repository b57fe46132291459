package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary CheckCategory. */
public enum CheckCategory {
;

    private final String code;
    private final String desc;

    CheckCategory(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static CheckCategory fromCode(String code) {
        for (CheckCategory item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
