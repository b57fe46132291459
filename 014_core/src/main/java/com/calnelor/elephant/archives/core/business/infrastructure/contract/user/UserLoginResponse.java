/*
 * Login result data: a code, a data string and the token.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.user;

import lombok.Data;

/**
 * UserLoginResponse
 */
@Data
public class UserLoginResponse {
    private Integer code;
    private String data;
    private String token;
}
