/*
 * A response carrying a code and a message.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae;

import lombok.Data;

/**
 * MessageResponse
 */
@Data
public class MessageResponse {
    private String code;
    private String message;
}
