/*
 * Composed annotation that turns the type it marks into a Spring REST controller, with every
 * request mapping of that controller prefixed by PATH.
 */
package com.calnelor.elephant.drools.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RestController
@RequestMapping(ApiV1Drools.PATH)
public @interface ApiV1Drools {
  String PATH = "/api/drools/v1";
  String NAME = "drools-service";
}
