/*
 * Error code entry with its function code and message; built by the Lombok builder, exposed by
 * getters.
 */
package com.calnelor.elephant.image.core.facade.dto.errorcode;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ErrorCodeDto {
    private String codeFunction;
    private String errorCode;
    private String message;
}
