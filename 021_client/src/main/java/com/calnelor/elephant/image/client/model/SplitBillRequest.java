/*
 * Request tying one image id to a bill's code, type code, creator, creation time and tax-inclusive
 * amount, with the amount held as a String rather than a number.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

import java.util.Date;

@Data
public class SplitBillRequest extends BaseRequest {
    private Long imageId;
    private String billCode;
    private String billAmountWithTax;
    private String billCreateUser;
    private Date billCreateTime;
    private String billTypeCode;
}
