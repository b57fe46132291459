/*
 * Holds one key and one value as two plain strings. The fields are protected, so the organisation
 * and tenant extension subclasses can reach them directly as well as through the accessors.
 */
package com.calnelor.domain;

/**
 * 扩展信息: a key and its value (often JSON text).
 */
public class ExtensionDto {
    protected String extensionKey;
    protected String extensionValue;

    public String getExtensionKey() {
        return extensionKey;
    }

    public void setExtensionKey(String extensionKey) {
        this.extensionKey = extensionKey;
    }

    public String getExtensionValue() {
        return extensionValue;
    }

    public void setExtensionValue(String extensionValue) {
        this.extensionValue = extensionValue;
    }
}
