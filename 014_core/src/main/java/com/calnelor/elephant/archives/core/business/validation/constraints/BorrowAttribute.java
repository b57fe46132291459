/*
 * Declares a Bean Validation constraint and keeps its validator as a nested class, so the
 * annotation and its check sit together. The validator accepts null and any string that
 * BorrowAttributeEnum.fromValue recognises.
 */
package com.calnelor.elephant.archives.core.business.validation.constraints;

import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The value must be a BorrowAttributeEnum value (group or alone); null passes.
 */
@Documented
@Constraint(validatedBy = BorrowAttribute.Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BorrowAttribute {
    String message() default "借阅属性只能为group/alone";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // A class nested in an annotation is implicitly public and static, so Bean Validation can
    // create it without an enclosing instance.
    class Validator implements ConstraintValidator<BorrowAttribute, String> {
        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // Null passes, which leaves presence to a separate NotNull constraint; an empty
            // Optional from fromValue makes the value fail.
            return value == null || BorrowAttributeEnum.fromValue(value).isPresent();
        }
    }
}
