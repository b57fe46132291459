/*
 * Value pairing a URI pattern with an HTTP method, compared on both fields so it can serve as a
 * set or map key. toString writes the "METHOD:pattern" text, and parse reads that text back.
 */
package com.calnelor.tenant.security.autoscan.model;

import java.util.Objects;

/**
 * A request URI pattern with its HTTP method; written as "METHOD:pattern" (the form of a JSON map
 * key) and read back by parse.
 */
public class AuthorizationUri {
    private final String uri;
    private final String method;

    public AuthorizationUri(String uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    /**
     * Splits at the first colon only, so the pattern may itself contain colons: "GET:/a:b" gives
     * method GET and uri "/a:b". Text with no colon throws IllegalArgumentException, and a null
     * value throws NullPointerException at indexOf.
     */
    public static AuthorizationUri parse(String value) {
        int colon = value.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("not METHOD:pattern: " + value);
        }
        return new AuthorizationUri(value.substring(colon + 1), value.substring(0, colon));
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuthorizationUri)) {
            return false;
        }
        AuthorizationUri that = (AuthorizationUri) o;
        return Objects.equals(uri, that.uri) && Objects.equals(method, that.method);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, method);
    }

    @Override
    public String toString() {
        return method + ":" + uri;
    }
}
