/*
 * Marks a class as a REST controller but applies no RequestMapping, so the /{tenantId} path
 * template in PATH takes effect only where a mapping names it.
 */
package com.calnelor.elephant.archives.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RestController;

/**
 * 租户信息访问
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
public @interface TenantApiV1 {
    String NAME = "archives-service";

    String PATH = "/{tenantId}/archives/v1";
}
