package com.calnelor.elephant.image.core.business.enums;

import java.util.Arrays;

/** File types by suffix: code is the lower-case suffix, name the upper-case one. */
public enum FileTypeEnum {
    PDF("pdf", "PDF"),
    OFD("ofd", "OFD"),
    XML("xml", "XML"),
    JPG("jpg", "JPG"),
    JPEG("jpeg", "JPEG"),
    PNG("png", "PNG"),
    DOC("doc", "DOC"),
    DOCX("docx", "DOCX"),
    PPT("ppt", "PPT"),
    PPTX("pptx", "PPTX"),
    XLS("xls", "XLS"),
    XLSX("xlsx", "XLSX"),
    ZIP("zip", "ZIP");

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

    /** The type of a suffix, null when the suffix is none of these. */
    /**
     * Files other than pictures (PDF, OFD, office documents ...) are transformed into page images
     * before recognition.
     */
    public boolean isTransform() {
        return this != JPG && this != JPEG && this != PNG;
    }

    public static FileTypeEnum fromCode(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
