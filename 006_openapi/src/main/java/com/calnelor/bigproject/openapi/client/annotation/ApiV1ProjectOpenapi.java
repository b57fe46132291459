/*
 * Composed annotation that makes a class a REST controller with every handler path under PATH.
 * Runtime retention lets Spring find the meta-annotations when it scans for controllers.
 */
package com.calnelor.bigproject.openapi.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 进项开放接口统一前缀
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
@RequestMapping(ApiV1ProjectOpenapi.PATH)
public @interface ApiV1ProjectOpenapi {

    /**
     * OpenapiJobsTest builds every request URL from this constant.
     */
    String PATH = "/api/bigproject/openapi/v1";
}
