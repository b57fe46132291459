/*
 * Dictionary of accepted upload file extensions, each with a lowercase code and an uppercase
 * label. toString returns the code, so string conversion yields "pdf" rather than the constant
 * name.
 */
package com.calnelor.elephantarchives.dict;

/**
 * 上传文件类型 (dictionary of the archives entity model)
 */
public enum UploadFileType {
    PDF("pdf", "PDF"),
    OFD("ofd", "OFD"),
    JPG("jpg", "JPG"),
    JPEG("jpeg", "JPEG"),
    PNG("png", "PNG");

    private final String code;
    private final String desc;

    UploadFileType(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Enum.valueOf still matches name(), so valueOf("pdf") throws IllegalArgumentException and
     * only "PDF" resolves.
     */
    @Override
    public String toString() {
        return code;
    }
}
