/*
 * Request carrying a file URL, file name and bill code alongside a list of ImageDTO entities for
 * an update.
 */
package com.calnelor.elephant.image.client.model;

import java.util.List;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;

@Data
public class UpdateImageRequest extends BaseRequest {
    private String fileUrl;
    private String fileName;
    private String billCode;
    private List<ImageDTO> entities;
}
