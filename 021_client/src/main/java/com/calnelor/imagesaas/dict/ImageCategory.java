/*
 * Single-constant enum for image category code "1" with a final description; toString returns "1",
 * so ImageCategory._1 concatenates as "1".
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary ImageCategory. */
public enum ImageCategory {
    _1("1", "");

    private final String code;
    private final String desc;

    ImageCategory(String code, String desc) {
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
