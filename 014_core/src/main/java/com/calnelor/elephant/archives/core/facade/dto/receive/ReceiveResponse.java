package com.calnelor.elephant.archives.core.facade.dto.receive;

import lombok.Data;

/**
 * ReceiveResponse
 */
@Data
public class ReceiveResponse {
    private Long id;
    private Long primaryKey;
}
