/*
 * Holds the security settings for one endpoint: a display name, a label for the handler's Java
 * method, flags to skip authentication or authorization, an optional timeout and a set of resource
 * codes. Callers fill it through the full constructor or the setters. The getters return the
 * fields exactly as stored, including the resources set itself.
 */
package com.calnelor.tenant.security.autoscan.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AuthorizationInfo {
    /**
     * 请求描述
     */
    private String name;
    /**
     * java方法名
     */
    private String methodName;
    /**
     * 是否跳过认证
     */
    private Boolean skipAuthentication;
    /**
     * 是否跳过授权
     */
    private Boolean skipAuthorization;
    /**
     * 超时时间
     */
    private Integer timeout;
    /**
     * 资源代码
     */
    private Set<String> resources;

    /**
     * Leaves every field null, so both skip getters return null rather than false until they are
     * set.
     */
    public AuthorizationInfo() {
    }

    public AuthorizationInfo(String name, String methodName, String... resources) {
        // Keeps both checks enforced and sets no timeout, so only the name, the method label and
        // the resource codes vary.
        this(name, methodName, false, false, null, resources);
    }

    public AuthorizationInfo(String name, String methodName, boolean skipAuthentication, boolean skipAuthorization, Integer timeout, String... resources) {
        this.name = name;
        this.methodName = methodName;
        this.skipAuthentication = skipAuthentication;
        this.skipAuthorization = skipAuthorization;
        this.timeout = timeout;

        // A null array leaves resources null instead of empty, and repeated codes become one
        // element, e.g. "a","a","b" gives {a, b}.
        if (resources != null) {
            this.resources = new HashSet<>(resources.length);
            Collections.addAll(this.resources, resources);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setSkipAuthentication(Boolean skipAuthentication) {
        this.skipAuthentication = skipAuthentication;
    }

    public void setSkipAuthorization(Boolean skipAuthorization) {
        this.skipAuthorization = skipAuthorization;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Keeps a reference to the caller's set, so later changes to that set show through
     * getResources.
     */
    public void setResources(Set<String> resources) {
        this.resources = resources;
    }

    public String getName() {
        return name;
    }

    public String getMethodName() {
        return methodName;
    }

    public Boolean getSkipAuthentication() {
        return skipAuthentication;
    }

    public Boolean getSkipAuthorization() {
        return skipAuthorization;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Set<String> getResources() {
        return resources;
    }
}
