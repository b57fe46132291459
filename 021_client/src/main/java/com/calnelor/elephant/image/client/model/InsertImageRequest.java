/*
 * Inserts ImageInsertDTO entities into a bill under an optional parent image. Free-form extra data
 * rides in a fastjson JSONObject.
 */
package com.calnelor.elephant.image.client.model;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class InsertImageRequest extends BaseRequest {
    private String billCode;
    private List<ImageInsertDTO> entities;
    private Long parentImageId;
    private JSONObject ext;
}
