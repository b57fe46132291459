// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.feign.support;

/** Reads Spring Data pages from JSON; the one of Spring Cloud OpenFeign. */
public class PageJacksonModule extends org.springframework.cloud.openfeign.support.PageJacksonModule {
}
