/*
 * Marks a class as a REST controller whose routes sit under PATH, /api/archives/v1, through
 * Spring's support for RequestMapping and RestController used as meta-annotations.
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
 * 档案中心API接口调用前缀
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
@RequestMapping(value = ApiV1Archives.PATH)
public @interface ApiV1Archives {

    // The RequestMapping above reads this, so it must stay a compile-time constant.
    String PATH = "/api/archives/v1";

    String NAME = "archives-service";

}
