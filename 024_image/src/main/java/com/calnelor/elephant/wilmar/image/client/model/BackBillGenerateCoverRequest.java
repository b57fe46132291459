/*
 * Request for BaseBillApi.backBillGenerateCover: a bill code with a url, a serial number and an
 * Integer isCommit value.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class BackBillGenerateCoverRequest extends BaseRequest {
    private String billCode;
    private String url;
    private String serialNumber;
    private Integer isCommit;

}
