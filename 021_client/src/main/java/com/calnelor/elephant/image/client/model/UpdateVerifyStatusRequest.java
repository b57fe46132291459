package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

/**
 * New verify status of bills; type and reason go with an unqualified or hang status.
 */
@Data
public class UpdateVerifyStatusRequest extends BaseRequest {
    private List<String> billCodes;
    /**
     * verifyStatus and type are boxed, so unset values stay null, not 0.
     */
    private Integer verifyStatus;
    private Integer type;
    private String reason;
}
