// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.feign.support;

import feign.codec.Encoder;

/** Writes a Pageable argument as page, size and sort query parameters; the one of Spring Cloud OpenFeign. */
public class PageableSpringEncoder extends org.springframework.cloud.openfeign.support.PageableSpringEncoder {
    public PageableSpringEncoder(Encoder delegate) {
        super(delegate);
    }
}
