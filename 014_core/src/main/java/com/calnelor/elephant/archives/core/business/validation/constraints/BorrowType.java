/*
 * Declares a Bean Validation constraint for fields and parameters whose check is done by
 * BorrowTypeValidator. It carries the message, groups and payload members that the specification
 * requires.
 */
package com.calnelor.elephant.archives.core.business.validation.constraints;

import com.calnelor.elephant.archives.core.business.validation.BorrowTypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Checked by {@link BorrowTypeValidator}.
 */
@Documented
@Constraint(validatedBy = BorrowTypeValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BorrowType {
    // This is the default failure message; a use of the annotation may override it.
    String message() default "借阅类型不正确";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
