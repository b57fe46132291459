/*
 * Enumerates the file conversion kinds by numeric code and label. Each of the three source formats
 * (excel, word, ppt) converts to png, jpg or pdf, and fromCode resolves a stored code back to a
 * constant.
 */
package com.calnelor.elephant.basecommon.enums.file;

import java.util.stream.Stream;

public enum FileTranFormTypeEnum {

    EXCEL_TO_PNG(1,"excel转png"),
    EXCEL_TO_JPG(2,"excel转jpg"),
    WORD_TO_PNG(3,"word转png"),
    WORD_TO_JPG(4,"wold转jpg"),
    PPT_TO_PNG(5,"ppt转png"),
    PPT_TO_JPG(6,"ppt转jpg"),
    EXCEL_TO_PDF(7,"excel转pdf"),
    WORD_TO_PDF(8,"word转pdf"),
    /**
     * Codes run without gaps from 1 to 9; the pdf targets take 7 to 9 rather than following each
     * format's png and jpg entries.
     */
    PPT_TO_PDF(9,"ppt转pdf");

    ;

    private Integer code;

    private String name;

    FileTranFormTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * For example fromCode(8) gives WORD_TO_PDF, while 0, 10 or null give null.
     */
    public static FileTranFormTypeEnum fromCode(Integer code) {
        return Stream.of(FileTranFormTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }
}
