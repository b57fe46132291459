/*
 * Request carrying the bill codes to push again; Lombok generates its accessors and equality
 * methods.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;

@Data
public class RePushBillsRequest extends BaseRequest {

    private List<String> billCodes;
}
