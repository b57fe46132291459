/*
 * Carries one scan result: a route identifier string, a service-package flag, the map from
 * path-and-method keys to AuthorizationInfo, and a list of ResourceItem entries. JSON object keys
 * always arrive as strings, so AuthorizationUriDeserializer turns each key of aaMap back into an
 * AuthorizationUri.
 */
package com.calnelor.tenant.security.autoscan.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.calnelor.tenant.security.autoscan.jackson.databind.AuthorizationUriDeserializer;

import java.util.List;
import java.util.Map;

public class AutoScanBody {
    /**
     * 零售云产品code
     */
    private String routeIds;
    /**
     * 是否服务商程序包
     */
    private Boolean isServicePackage;
    /**
     * key：request path
     * value：descriptor
     */
    @JsonDeserialize(keyUsing = AuthorizationUriDeserializer.class)
    private Map<AuthorizationUri, AuthorizationInfo> aaMap;
    /**
     * 资源Code及描述
     */
    private List<ResourceItem> resources;

    public void setRouteIds(String routeIds) {
        this.routeIds = routeIds;
    }

    public void setIsServicePackage(Boolean isServicePackage) {
        this.isServicePackage = isServicePackage;
    }

    /**
     * The same key deserializer is declared here so it applies whether Jackson binds aaMap through
     * the field or through this setter.
     */
    @JsonDeserialize(keyUsing = AuthorizationUriDeserializer.class)
    public void setAaMap(Map<AuthorizationUri, AuthorizationInfo> aaMap) {
        this.aaMap = aaMap;
    }

    public void setResources(List<ResourceItem> resources) {
        this.resources = resources;
    }

    public String getRouteIds() {
        return routeIds;
    }

    public Boolean getIsServicePackage() {
        return isServicePackage;
    }

    public Map<AuthorizationUri, AuthorizationInfo> getAaMap() {
        return aaMap;
    }

    public List<ResourceItem> getResources() {
        return resources;
    }
}
