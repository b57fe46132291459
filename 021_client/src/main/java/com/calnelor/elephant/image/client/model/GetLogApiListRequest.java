/*
 * Paged API log query with no own fields; callSuper keeps PageRequest fields in equality.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.PageRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GetLogApiListRequest extends PageRequest {
}
