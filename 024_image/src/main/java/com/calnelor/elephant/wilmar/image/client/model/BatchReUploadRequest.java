/*
 * Request carrying a list of bill codes and two integer codes, operateType and operateFlag, on top
 * of BaseRequest fields.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class BatchReUploadRequest extends BaseRequest {
    private List<String> billCodes;
    private Integer operateType;
    private Integer operateFlag;

}
