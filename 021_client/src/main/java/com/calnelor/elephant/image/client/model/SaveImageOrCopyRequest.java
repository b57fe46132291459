/*
 * Lombok @Data request holding a bill code, image content, a copy name and integer type and rotate
 * values.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class SaveImageOrCopyRequest extends BaseRequest {
    private Integer type;
    private String billCode;
    private String imageContent;
    private String copyName;
    private Integer rotate;
}
