/*
 * Returns a received record's id, its primary key fields and its type name and number.
 */
package com.calnelor.elephant.archives.core.facade.dto.receive;

import java.util.Map;

import lombok.Data;

/**
 * ReceiveResponse
 */
@Data
public class ReceiveResponse {
    private Long id;
    private Map<String, Object> primaryKey;
    private String typeName;
    private String typeNo;
}
