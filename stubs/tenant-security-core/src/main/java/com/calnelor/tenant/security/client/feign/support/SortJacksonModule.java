// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.feign.support;

/** Reads and writes Spring Data sorts; the one of Spring Cloud OpenFeign. */
public class SortJacksonModule extends org.springframework.cloud.openfeign.support.SortJacksonModule {
}
