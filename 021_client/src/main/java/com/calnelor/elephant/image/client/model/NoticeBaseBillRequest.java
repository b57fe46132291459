/*
 * Request listing the bill codes to be notified.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class NoticeBaseBillRequest extends BaseRequest {
    private List<String> billCodes;
}
