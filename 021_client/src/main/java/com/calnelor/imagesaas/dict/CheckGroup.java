package com.calnelor.imagesaas.dict;

/** Generated dictionary CheckGroup. */
public enum CheckGroup {
;

    private final String code;
    private final String desc;

    CheckGroup(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public static CheckGroup fromCode(String code) {
        for (CheckGroup item : values()) {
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
