/*
 * Response body that carries no data, only a flag preset to true.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp;

import lombok.Data;

/**
 * void response dto
 *
 */
@Data
public class VoidBpmRspDto {
    private boolean voidRspCode = true;
}
