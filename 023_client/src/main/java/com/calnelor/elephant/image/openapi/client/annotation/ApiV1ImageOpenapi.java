/*
 * Declares a composed annotation that, placed on a class, makes it a Spring REST controller and
 * puts every mapping inside it under PATH. Runtime retention lets Spring read it.
 */
package com.calnelor.elephant.image.openapi.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
@RequestMapping(ApiV1ImageOpenapi.PATH)
public @interface ApiV1ImageOpenapi {

    String PATH = "/api/image-saas/openapi/v1";
    String NAME = "image-openapi";
}
