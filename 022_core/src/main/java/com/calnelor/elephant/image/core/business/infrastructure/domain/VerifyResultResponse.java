package com.calnelor.elephant.image.core.business.infrastructure.domain;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/** Answer of the invoice verification service for a task: result code, message and the verified invoice data. */
@Data
public class VerifyResultResponse {
    private String code;
    private String message;
    private String taskId;
    /**
     * Kept as a raw fastjson JSONObject, so fields are read by key and go unchecked at compile
     * time.
     */
    private JSONObject result;
}
