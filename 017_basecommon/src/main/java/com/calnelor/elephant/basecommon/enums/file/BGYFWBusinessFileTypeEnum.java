/*
 * Names the template file kinds by a string code and a display name. fromCode looks up a constant
 * by its exact string code and returns null when none matches.
 */
package com.calnelor.elephant.basecommon.enums.file;

import java.util.stream.Stream;

/**
 * 模板文件类型枚举
 */
public enum BGYFWBusinessFileTypeEnum {

    COVER("cover", "封面文件"),
    AUDIT("audit", "审批文件"),
    ATTACH("attach", "附件文件"),
    /**
     * COVER_AUDIT's code is its own string, not a join of the cover and audit codes.
     */
    COVER_AUDIT("coverAudit", "封面审批文件");

    private String code;

    private String name;

    BGYFWBusinessFileTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Matching uses String.equals, so it is case sensitive: "Cover" or "coveraudit" returns null,
     * as does a null argument.
     */
    public static BGYFWBusinessFileTypeEnum fromCode(String code) {
        return Stream.of(BGYFWBusinessFileTypeEnum.values()).filter(t -> t.code.equals(code)).findFirst()
                .orElse(null);
    }
}
