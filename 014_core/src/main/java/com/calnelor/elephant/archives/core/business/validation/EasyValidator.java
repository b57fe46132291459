/*
 * Runs a list of Validators against one argument and merges their results, keeping only validators
 * whose group() equals the requested ValidatorGroupEnum value. The shorter overloads fill in a
 * fresh ValidatorContext, group ONE, or both.
 */
package com.calnelor.elephant.archives.core.business.validation;

import java.util.List;
import java.util.stream.Collectors;

public class EasyValidator {
    private EasyValidator() {

    }

    public static <A> ValidatorResult doValidate(List<Validator<A, ? extends ValidatorResult>> validators, ValidatorGroupEnum group, ValidatorContext context, A a) {
        // Every matching validator runs, even after one fails, in list order. If none match, merge
        // returns success with no messages.
        return ValidatorResult.merge(
            validators.stream().filter(c -> c.group() == group.getValue())
            .map(c -> c.validate(context, a)).collect(Collectors.toList())
        );
    }

    public static <A> ValidatorResult doValidate(List<Validator<A, ? extends ValidatorResult>> validators, ValidatorGroupEnum group, A a) {
        return doValidate(validators, group, new ValidatorContext(), a);
    }

    public static <A> ValidatorResult doValidate(List<Validator<A, ? extends ValidatorResult>> validators, ValidatorContext context, A a) {
        return doValidate(validators, ValidatorGroupEnum.ONE, context, a);
    }

    public static <A> ValidatorResult doValidate(List<Validator<A, ? extends ValidatorResult>> validators, A a) {
        return doValidate(validators, new ValidatorContext(), a);

    }
}
