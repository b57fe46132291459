/*
 * Carries the settings bound from keys under xforce.tenant.security.autoscan: the route ids and
 * route paths sent with each scan, the locations of the YAML and properties files that list
 * resource codes, and two flags with defaults. Fields repeats every property name as a string
 * constant.
 */
package com.calnelor.tenant.security.autoscan.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("xforce.tenant.security.autoscan")
public class AutoScanProperties {
    /**
     * No default: the listener throws at context refresh when either of these is blank, and trims
     * them before sending.
     */
    private String routeIds;
    private String routePaths;
    /**
     * Wrapper type, so a setter can store null; true and false apply only when the key is not set.
     */
    private Boolean isServicePackage = true;
    private Boolean enabled = false;
    /**
     * Both files are read, and on an equal key the properties entry overwrites the YAML one.
     */
    private String yamlPath = "resourcecode.yml";
    private String propertiesPath = "resourcecode.properties";

    public void setRouteIds(String routeIds) {
        this.routeIds = routeIds;
    }

    public void setRoutePaths(String routePaths) {
        this.routePaths = routePaths;
    }

    public void setIsServicePackage(Boolean isServicePackage) {
        this.isServicePackage = isServicePackage;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setYamlPath(String yamlPath) {
        this.yamlPath = yamlPath;
    }

    public void setPropertiesPath(String propertiesPath) {
        this.propertiesPath = propertiesPath;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public String getYamlPath() {
        return yamlPath;
    }

    public String getPropertiesPath() {
        return propertiesPath;
    }

    public final static class Fields {
        public static final String routeIds = "routeIds";
        public static final String routePaths = "routePaths";
        public static final String isServicePackage = "isServicePackage";
        public static final String enabled = "enabled";
        public static final String yamlPath = "yamlPath";
        public static final String propertiesPath = "propertiesPath";

        private Fields() {
        }
    }
}
