/*
 * Carries a username and password, built empty or from both values.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * TokenRequest
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TokenRequest {
    private String username;
    private String password;
}
