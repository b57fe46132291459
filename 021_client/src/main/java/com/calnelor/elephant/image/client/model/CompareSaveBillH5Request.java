/*
 * Request naming a bill code together with its bill type code.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class CompareSaveBillH5Request extends BaseRequest {
    private String billCode;
    private String billTypeCode;
}
