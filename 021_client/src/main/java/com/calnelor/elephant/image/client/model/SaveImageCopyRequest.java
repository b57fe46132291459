/*
 * Saves a copy of an image under its parent image id, with the copy's content as a String and its
 * name.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class SaveImageCopyRequest extends BaseRequest {
    private Long parentImageId;
    private String imageContent;
    private String copyName;

}
