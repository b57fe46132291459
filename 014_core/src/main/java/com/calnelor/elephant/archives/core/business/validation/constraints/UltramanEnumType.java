package com.calnelor.elephant.archives.core.business.validation.constraints;

import com.calnelor.elephant.archives.core.business.validation.UltramanEnumTypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The value must be the code of a constant of enumClass; the message names fieldName (or the
 * property) and the allowed codes.
 */
@Documented
@Constraint(validatedBy = UltramanEnumTypeValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface UltramanEnumType {
    // This is the default text when the value matches no code of enumClass.
    String message() default "枚举值不正确";

    String fieldName() default "";

    // Because Class is raw, the compiler accepts any class here, not only an enum.
    Class enumClass();

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
