/*
 * Single-constant enum for file type code "pdf"; toString gives "pdf" while name() gives "PDF", so
 * a stored code matches getCode, not the name.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary FileType. */
public enum FileType {
    PDF("pdf", "");

    private final String code;
    private final String desc;

    FileType(String code, String desc) {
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
