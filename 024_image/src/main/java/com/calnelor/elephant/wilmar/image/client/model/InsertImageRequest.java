/*
 * Request carrying a bill code, a list of ImageDTO entities and one parentImageId for the whole
 * list.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class InsertImageRequest extends BaseRequest {
    private String billCode;
    private List<ImageDTO> entities;
    private Long parentImageId;

}
