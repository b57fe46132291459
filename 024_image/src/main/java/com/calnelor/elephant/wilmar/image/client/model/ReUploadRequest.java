package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class ReUploadRequest extends BaseRequest {
    private String billCode;
    private Long imageId;
    /**
     * operateType is a list while operateFlag is a single string; both are null when omitted.
     */
    private List<String> operateType;
    private String operateFlag;

}
