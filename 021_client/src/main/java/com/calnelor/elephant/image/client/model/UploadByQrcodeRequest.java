/*
 * Request that adds a single qrcode string to BaseRequest; Lombok @Data generates its accessors.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class UploadByQrcodeRequest extends BaseRequest {
    private String qrcode;
}
