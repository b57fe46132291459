/*
 * Marks a class as a REST controller mapped under /global/archives/v1, whose paths carry no tenant
 * segment, unlike the TenantApiV1 template.
 */
package com.calnelor.elephant.archives.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 无租户访问
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
@RequestMapping(value = GlobalApiV1.PATH)
public @interface GlobalApiV1 {

    String NAME = "archives-service";

    /**
     * The RequestMapping above reads this, so it must stay a compile-time constant.
     */
    String PATH = "/global/archives/v1";
}
