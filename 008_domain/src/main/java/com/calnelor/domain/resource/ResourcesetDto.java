/*
 * Wraps a single resource-set code string that stays null until set and is never validated.
 */
package com.calnelor.domain.resource;

/**
 * 功能集
 */
public class ResourcesetDto {
    private String resourcesetCode;

    public String getResourcesetCode() {
        return resourcesetCode;
    }

    public void setResourcesetCode(String resourcesetCode) {
        this.resourcesetCode = resourcesetCode;
    }
}
