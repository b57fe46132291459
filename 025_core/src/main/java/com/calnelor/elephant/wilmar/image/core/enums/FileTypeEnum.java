/*
 * File types keyed by their suffix, leading dot included (such as .pdf), each with a display name.
 */
package com.calnelor.elephant.wilmar.image.core.enums;

/**
 * 文件类型及其后缀
 */
public enum FileTypeEnum {
    PDF(".pdf", "PDF文件"),
    OFD(".ofd", "OFD文件"),
    XML(".xml", "XML文件");

    private final String code;
    private final String name;

    FileTypeEnum(String code, String name) {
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
