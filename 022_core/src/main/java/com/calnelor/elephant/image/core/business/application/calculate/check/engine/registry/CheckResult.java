package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What one check found: the check type (CheckTypeEnum code) and the message shown; results from a
 * custom check server also name their check code.
 */
@Data
@NoArgsConstructor
public class CheckResult {
    private String checkCode;
    private String checkType;
    private String message;

    /**
     * Leaves checkCode null; results from a custom check server set it separately.
     */
    public CheckResult(String checkType, String message) {
        this.checkType = checkType;
        this.message = message;
    }
}
