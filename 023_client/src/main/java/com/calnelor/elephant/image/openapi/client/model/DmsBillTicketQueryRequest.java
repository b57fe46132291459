/*
 * Serializable query holding tenant id, tenant code and bill code, with Lombok accessors.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class DmsBillTicketQueryRequest implements Serializable {

    private Long tenantId;
    private String tenantCode;
    private String billCode;
}
