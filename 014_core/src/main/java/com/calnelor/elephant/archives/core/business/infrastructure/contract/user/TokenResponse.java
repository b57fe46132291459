/*
 * A response envelope holding an integer code, a message and the login data.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.user;

import lombok.Data;

/**
 * TokenResponse
 */
@Data
public class TokenResponse {
    private Integer code;
    private String message;
    private UserLoginResponse data;
}
