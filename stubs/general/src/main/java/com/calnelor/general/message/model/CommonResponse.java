// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.message.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Outcome of a send: code 1 when sent, else 0 with the reason. */
@Getter
@AllArgsConstructor
public class CommonResponse {
    public static final Integer OK = 1;
    public static final Integer FAILED = 0;

    private Integer code;
    private String message;
}
