/*
 * Request to save a batch of ImageDTO entities under one serial number and bill entity code, with
 * organization id, code and name, an integer isPublic flag and a free-form fastjson JSONObject
 * ext.
 */
package com.calnelor.elephant.image.client.model;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class SaveImageRequest extends BaseRequest {
    private List<ImageDTO> entities;
    private Integer isPublic;
    private String serialNumber;
    private String billEntityCode;
    private JSONObject ext;
    private Long orgId;
    private String orgCode;
    private String orgName;
}
