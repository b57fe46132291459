/*
 * Role read from and written to token JSON by Jackson. Unknown JSON properties are ignored, so
 * extra fields in a token do not fail deserialization.
 */
package com.calnelor.tenant.security.token.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * A role of the user carried by a token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenRole implements IRole {
    protected Long id;
    protected Long tenantId;
    protected String code;
    protected String name;

    /**
     * Written as a JSON string, so id 1001 appears as "1001", and tenantId below is handled the
     * same way. This keeps long values exact for readers, such as JavaScript, that hold numbers as
     * doubles.
     */
    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    @JsonSerialize(using = ToStringSerializer.class)
    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
