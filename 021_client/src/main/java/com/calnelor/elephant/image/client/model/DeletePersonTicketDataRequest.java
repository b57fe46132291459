/*
 * Adds no fields to BaseRequest, so Lombok's equals treats any two instances as equal.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class DeletePersonTicketDataRequest extends BaseRequest {
}
