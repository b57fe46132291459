package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;

/**
 * 切图处理对象
 */
@Data
public class CutImageRequest extends BaseRequest {

    /**
     * 影像二进制流base64字符串
     */
    private String imageStream;
    /**
     * 基础影像中间表ID
     */
    private Long cutImageId;

}
