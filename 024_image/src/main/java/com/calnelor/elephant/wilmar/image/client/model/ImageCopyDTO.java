/*
 * Lombok bean holding a single file URL string.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import lombok.Data;

@Data
public class ImageCopyDTO {
    private String fileUrl;

}
