/*
 * Carries one scan result: route ids and paths as strings, a service-package flag, the map from
 * URI-and-method key to AuthorizationInfo, and the list of resource items. isValid is true only
 * when both the map and the list are non-null and non-empty. Jackson reads the map keys through
 * AuthorizationUriDeserializer, declared on both the field and its setter, because JSON object
 * keys arrive as strings.
 */
package com.calnelor.tenant.security.autoscan.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.calnelor.tenant.security.autoscan.jackson.databind.AuthorizationUriDeserializer;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Setter
@Getter
public class AutoScanBody {
    private String routeIds;
    private String routePaths;
    private Boolean isServicePackage;
    @JsonDeserialize(keyUsing = AuthorizationUriDeserializer.class)
    private Map<AuthorizationUri, AuthorizationInfo> aaMap;
    private List<ResourceItem> resources;

    /**
     * Only aaMap and resources are checked, e.g. an empty aaMap gives false even when resources
     * has items; the route fields and the flag may be null.
     */
    public boolean isValid() {
        if (null == aaMap || aaMap.isEmpty()) {
            return false;
        }

        if (null == resources || resources.isEmpty()) {
            return false;
        }
        return true;
    }

    public AutoScanBody() {
    }

    /**
     * Stores the given references directly, so the map and list are shared with the caller.
     */
    public AutoScanBody(String routeIds, String routePaths, Boolean isServicePackage, Map<AuthorizationUri, AuthorizationInfo> aaMap, List<ResourceItem> resources) {
        this.routeIds = routeIds;
        this.routePaths = routePaths;
        this.isServicePackage = isServicePackage;
        this.aaMap = aaMap;
        this.resources = resources;
    }

    public void setRouteIds(String routeIds) {
        this.routeIds = routeIds;
    }

    public void setRoutePaths(String routePaths) {
        this.routePaths = routePaths;
    }

    public void setIsServicePackage(Boolean isServicePackage) {
        this.isServicePackage = isServicePackage;
    }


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

    public String getRoutePaths() {
        return routePaths;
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

    /**
     * Property names as string constants, one for each field above.
     */
    public static final class Fields {
        public static final String routeIds = "routeIds";
        public static final String routePaths = "routePaths";
        public static final String isServicePackage = "isServicePackage";
        public static final String aaMap = "aaMap";
        public static final String resources = "resources";

        private Fields() {
        }
    }
}
