/*
 * Turns each JSON field-name string into an AuthorizationUri key, so Jackson can build maps keyed
 * by AuthorizationUri.
 */
package com.calnelor.tenant.security.autoscan.jackson.databind;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.calnelor.tenant.security.autoscan.model.AuthorizationUri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link java.util.Map} key 为 {@link AuthorizationUri} jackson字段处理插件
 *
 */
public class AuthorizationUriDeserializer extends KeyDeserializer {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationUriDeserializer.class);

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt)  {
        log.debug("key:{}",key);
        // Parsing is left to AuthorizationUri.parse; its return value becomes the map key, and
        // anything it throws propagates to Jackson.
        return AuthorizationUri.parse(key);
    }
}
