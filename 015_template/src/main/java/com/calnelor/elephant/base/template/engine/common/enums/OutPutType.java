/*
 * Pairs each report output format with the file suffix and the HTTP content type used when that
 * output is written or served.
 */
package com.calnelor.elephant.base.template.engine.common.enums;

public enum  OutPutType {

    HTML("html", "text/html;charset=UTF-8"),

    PDF("pdf", "application/pdf");


    private String suffix;

    private String contentType;

    public String getSuffix() {
        return suffix;
    }

    public String getContentType() {
        return contentType;
    }

    OutPutType(String suffix, String contentType) {
        this.suffix = suffix;
        this.contentType = contentType;
    }
}
