// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.core.annotation.AliasFor;

/** A feign client of a tenant service: name is the service's URL, contextId names the client. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@FeignClient
public @interface TenantClient {
    @AliasFor(annotation = FeignClient.class, attribute = "url")
    String name() default "";

    @AliasFor(annotation = FeignClient.class, attribute = "name")
    String contextId() default "";
}
