/*
 * Outcome of a validation, made of a success flag and error messages; merge folds several outcomes
 * into one for EasyValidator.
 */
package com.calnelor.elephant.archives.core.business.validation;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

import org.apache.commons.collections4.ListUtils;

@Data
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor
public class ValidatorResult {
    private boolean success;

    private List<String> errMsg;

    /**
     * Built by the no-arg constructor, so success is false and errMsg is null.
     */
    public static final ValidatorResult DEFAULT = new ValidatorResult();

    static ValidatorResult merge(@NonNull List<ValidatorResult> results) {

        // Pairwise fold: success becomes the AND of all flags, and messages are concatenated in
        // order with null lists treated as empty. For example, true plus false with ["a"] gives
        // false with ["a"]. An empty list yields success with a null errMsg.
        return results.stream()
            .reduce((r1, r2) ->
                new ValidatorResult(r1.success && r2.success,
                    ListUtils.union(ListUtils.emptyIfNull(r1.errMsg), ListUtils.emptyIfNull(r2.errMsg))
                )
            ).orElse(ValidatorResult.builder().success(true).build());
    }

    public boolean isNotSuccess() {
        return !success;
    }
}
