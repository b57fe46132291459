/*
 * Enum of image source codes that mix numbers and a word, "3", "ant", "10" and "11", parsed back
 * from text through fromCode.
 */
package com.calnelor.imagesaas.dict;

/** Generated dictionary ImageSource. */
public enum ImageSource {
    _3("3", ""),
    ANT("ant", ""),
    _10("10", ""),
    _11("11", "");

    private final String code;
    private final String desc;

    ImageSource(String code, String desc) {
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
     * Exact, case-sensitive match on code that returns null when nothing matches, e.g.
     * fromCode("10") gives _10 and fromCode("ANT") gives null.
     */
    public static ImageSource fromCode(String code) {
        for (ImageSource item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return code;
    }
}
