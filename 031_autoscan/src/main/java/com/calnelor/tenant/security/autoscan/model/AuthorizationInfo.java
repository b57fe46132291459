/*
 * Holds the security settings of one endpoint: display and handler names, flags to skip
 * authentication, authorization and the action trail, whether non-user client tokens are accepted,
 * a timeout in seconds, and the required resource codes. Instances start empty from builder() and
 * are filled by chained append calls, each returning the same object. The append methods ignore
 * empty names and turn a null Boolean into false, while the Lombok setters assign values without
 * these checks. Fields exposes the property names as string constants.
 */
package com.calnelor.tenant.security.autoscan.model;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 保存每個權限信息
 *
 */
@Getter
@Setter
public class AuthorizationInfo {
    private String name;
    private String methodName;
    /**
     * 跳過 認證
     */
    private Boolean skipAuthentication;
    /**
     * 跳過 授權
     */
    private Boolean skipAuthorization;
    /**
     * 超時時間， 秒
     */
    private Integer timeout;
    /**
     * 所需要的 resource
     */
    private Set<String> resources;
    /**
     * 跳過 操作記錄 + 統計請求次數
     */
    private Boolean skipTrail;

    /**
     * 支持 token (客戶端), 但是不是 user token
     * 如果 允許， 當使用 非 user token 訪問， 不進行 group 的判斷
     * 如 application token， 則授權時， 不判斷 groups
     */
    private Boolean allowClientId;

    /**
     * Private, so instances are only created through builder(); the Lombok annotations here add
     * accessors, not constructors.
     */
    private AuthorizationInfo() {

    }

    public static AuthorizationInfo builder() {
        return new AuthorizationInfo();
    }


    /**
     * A null or empty code is ignored. The set is created on first use and later codes are added
     * to it, so appending "A" twice leaves one element.
     */
    public AuthorizationInfo appendResource(String resource) {
        if (StringUtils.isEmpty(resource)) {
            return this;
        }
        if (null == resources) {
            resources = Stream.of(resource).collect(Collectors.toSet());
        } else {
            this.resources.add(resource);
        }
        return this;
    }

    /**
     * Only a null array is ignored; unlike appendResource, the elements are added as they are,
     * with no emptiness check. The set is created by the first call and extended by later ones.
     */
    public AuthorizationInfo appendResources(String... resource) {
        if (Objects.isNull(resource)) {
            return this;
        }
        if (null == this.resources) {
            this.resources = Stream.of(resource).collect(Collectors.toSet());
        } else {
            this.resources.addAll(Arrays.asList(resource));
        }
        return this;
    }

    /**
     * A null or empty name leaves the current name unchanged, so an earlier value survives.
     */
    public AuthorizationInfo appendName(String name) {
        if (StringUtils.isEmpty(name)) {
            return this;
        }
        this.name = name;
        return this;
    }

    /**
     * Same rule as appendName: a null or empty value keeps the current one.
     */
    public AuthorizationInfo appendMethodName(String methodName) {
        if (StringUtils.isEmpty(methodName)) {
            return this;
        }
        this.methodName = methodName;
        return this;
    }

    /**
     * Null is stored as false, so after this call the flag is never null; the other Boolean
     * appenders below follow the same rule.
     */
    public AuthorizationInfo appendSkipAuthentication(Boolean skipAuthentication) {
        if (Objects.isNull(skipAuthentication)) {
            skipAuthentication = false;
        }
        this.skipAuthentication = skipAuthentication;
        return this;
    }

    public AuthorizationInfo appendSkipAuthorization(Boolean skipAuthorization) {
        if (Objects.isNull(skipAuthorization)) {
            skipAuthorization = false;
        }
        this.skipAuthorization = skipAuthorization;
        return this;
    }

    /**
     * No check here: null, zero or negative values are stored as given.
     */
    public AuthorizationInfo appendTimeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public AuthorizationInfo appendSkipTrail(Boolean skipTrail) {
        if (Objects.isNull(skipTrail)) {
            skipTrail = false;
        }
        this.skipTrail = skipTrail;
        return this;
    }

    public AuthorizationInfo appendAllowClientId(Boolean allowClientId) {
        if (Objects.isNull(allowClientId)) {
            allowClientId = false;
        }
        this.allowClientId = allowClientId;
        return this;
    }

    /**
     * Property names as string constants, one for each field above.
     */
    public static final class Fields {
        public static final String name = "name";
        public static final String methodName = "methodName";
        public static final String skipAuthentication = "skipAuthentication";
        public static final String skipAuthorization = "skipAuthorization";
        public static final String timeout = "timeout";
        public static final String resources = "resources";
        public static final String skipTrail = "skipTrail";
        public static final String allowClientId = "allowClientId";

        private Fields() {
        }
    }
}
