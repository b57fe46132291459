/*
 * Request for handling a returned bill or image. backTime is a Long rather than a Date, and the
 * express name and waybill number travel as plain strings.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

import java.util.Date;

@Data
public class HandleBackBillRequest extends BaseRequest {
    private Integer handleType;
    private String billCode;
    private Long imageId;
    private String returnHandleReason;
    private Long backTime;
    private String expressName;
    private String waybillNo;

}
