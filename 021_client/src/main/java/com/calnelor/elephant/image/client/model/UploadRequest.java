/*
 * Upload request grouping several UploadImageDTO files under a parent image id, with the source
 * system and public flag as Strings, organization id, code and name, and a fastjson JSONObject
 * ext.
 */
package com.calnelor.elephant.image.client.model;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class UploadRequest extends BaseRequest {
    private String systemOrig;
    private String isPublic;
    private Long parentImageId;
    private List<UploadImageDTO> uploadImageDTOList;
    private JSONObject ext;
    private Long orgId;
    private String orgCode;
    private String orgName;
}
