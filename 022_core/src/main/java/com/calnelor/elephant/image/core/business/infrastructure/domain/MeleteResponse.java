package com.calnelor.elephant.image.core.business.infrastructure.domain;

import lombok.Data;

/** Answer of the recognition and document-conversion service: code "1" is success, result the task data. */
@Data
public class MeleteResponse {
    private String code;
    private String message;
    private Object result;

    public boolean isSuccess() {
        // Constant-first equals, so a null code counts as a failure instead of throwing.
        return "1".equals(code);
    }
}
