/*
 * Holds the single image source code 3 with an empty description; toString returns the code, so _3
 * prints as 3.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.dict;

/** Generated dictionary ImageSource. */
public enum ImageSource {
    _3("3", "");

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

    @Override
    public String toString() {
        return code;
    }
}
