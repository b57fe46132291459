/*
 * Types of source document file, each with a lowercase code and a display name, covering PDF and
 * OFD.
 */
package com.calnelor.elephant.basecommon.enums.common;

/**
 * 源文件类型
 */
public enum SourceFileTypeEnum {
    PDF("pdf", "PDF文件"),
    OFD("ofd", "OFD文件");

    private String code;
    private String name;

    SourceFileTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
