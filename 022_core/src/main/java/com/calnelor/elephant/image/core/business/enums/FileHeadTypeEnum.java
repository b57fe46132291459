/*
 * Identifies a file type from a hex string of its leading bytes by prefix matching. It returns the
 * matching constant with its display name and file suffix.
 */
package com.calnelor.elephant.image.core.business.enums;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.stream.Stream;

/**
 *@description 文件类型枚举
 */
public enum FileHeadTypeEnum {
    JPEG("JPEG", "FFD8FF", ".jpeg"),
    PNG("PNG", "89504E47", ".png"),
    HTML("HTML", "68746D6C3E", ".html"),
    PDF("PDF", "255044462D312E", ".pdf"),
    /**
     * OFD must stay above ZIP. The ZIP value is a prefix of the OFD value, so an input starting
     * "504B030414" would otherwise resolve to ZIP.
     */
    OFD("OFD", "504B030414", ".ofd"),
    ZIP("ZIP", "504B0304", ".zip"),
    ;

    private String name;
    private String value;
    private String fileSuffix;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    FileHeadTypeEnum(String name, String value, String fileSuffix) {
        this.name = name;
        this.value = value;
        this.fileSuffix = fileSuffix;
    }

    /**
     * The match is a case-sensitive startsWith in declaration order, so the input must be
     * uppercase hex. Empty or null input, or no match, gives null.
     */
    public static FileHeadTypeEnum fromCode(String value) {
        if (ValidatorUtil.isEmpty(value)) {
            return null;
        }
        return Stream.of(values()).filter(t -> value.startsWith(t.value)).findFirst().orElse(null);
    }
}
