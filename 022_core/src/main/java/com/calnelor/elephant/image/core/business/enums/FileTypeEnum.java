package com.calnelor.elephant.image.core.business.enums;

import java.util.Arrays;

/** File types by suffix: code is the suffix with its dot (".pdf"), name the lower-case type ("pdf"). */
public enum FileTypeEnum {
    PDF(".pdf", "pdf"),
    OFD(".ofd", "ofd"),
    XML(".xml", "xml"),
    JPG(".jpg", "jpg"),
    JPEG(".jpeg", "jpeg"),
    PNG(".png", "png"),
    DOC(".doc", "doc"),
    DOCX(".docx", "docx"),
    PPT(".ppt", "ppt"),
    PPTX(".pptx", "pptx"),
    XLS(".xls", "xls"),
    XLSX(".xlsx", "xlsx"),
    ZIP(".zip", "zip");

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

    /**
     * Files other than pictures (PDF, OFD, office documents ...) are transformed into page images
     * before recognition.
     */
    public boolean isTransform() {
        // Everything except JPG, JPEG and PNG counts, so XML and ZIP return true as well. A new
        // picture type must be added here.
        return this != JPG && this != JPEG && this != PNG;
    }

    /** The type of a suffix, null when the suffix is none of these. */
    public static FileTypeEnum fromCode(String code) {
        // The match is exact and case-sensitive and includes the dot: ".PDF" or "pdf" gives null.
        // A null code also gives null.
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
