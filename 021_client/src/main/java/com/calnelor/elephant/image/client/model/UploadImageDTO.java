/*
 * Holds one uploaded file's stream as a String, together with its type and name.
 */
package com.calnelor.elephant.image.client.model;

import lombok.Data;

@Data
public class UploadImageDTO {
    private String fileStream;
    private String fileType;
    private String fileName;
}
