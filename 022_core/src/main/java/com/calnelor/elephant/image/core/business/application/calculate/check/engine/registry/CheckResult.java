package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry;

import lombok.AllArgsConstructor;
import lombok.Data;

/** What one check found: the check type (CheckTypeEnum code) and the message shown. */
@Data
@AllArgsConstructor
public class CheckResult {
    private String checkType;
    private String message;
}
