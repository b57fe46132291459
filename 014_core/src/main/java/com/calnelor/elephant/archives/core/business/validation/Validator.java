/*
 * Contract for ordered, grouped validators that EasyFactory collects and EasyValidator runs; group
 * defaults to ONE, and natural ordering follows getOrder.
 */
package com.calnelor.elephant.archives.core.business.validation;

import lombok.NonNull;

public interface Validator<A, R extends ValidatorResult> extends Comparable<Validator<A, R>> {
    int getOrder();

    R validate(ValidatorContext context, A a);

    default int group() {
        return ValidatorGroupEnum.ONE.getValue();
    }

    @Override
    default int compareTo(@NonNull Validator<A, R> validator) {
        return getOrder() - validator.getOrder();
    }
}
