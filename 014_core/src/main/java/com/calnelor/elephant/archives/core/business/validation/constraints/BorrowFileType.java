/*
 * Declares a Bean Validation constraint for fields and parameters whose check is done by
 * BorrowFileTypeValidator. The message, groups and payload members are the ones the specification
 * requires.
 */
package com.calnelor.elephant.archives.core.business.validation.constraints;

import com.calnelor.elephant.archives.core.business.validation.BorrowFileTypeValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Checked by {@link BorrowFileTypeValidator}.
 */
@Documented
@Constraint(validatedBy = BorrowFileTypeValidator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BorrowFileType {
    // This is the default failure message, which each use of the annotation may replace.
    String message() default "借阅文件类型不正确";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
