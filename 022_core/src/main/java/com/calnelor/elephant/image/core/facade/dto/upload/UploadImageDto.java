/*
 * Serializable, mutable upload payload whose fields, including the file content and OCR flag, are
 * all strings.
 */
package com.calnelor.elephant.image.core.facade.dto.upload;

import java.io.Serializable;
import lombok.Data;

@Data
public class UploadImageDto implements Serializable {

    private String fileStream;

    private String fileType;

    private String fileName;

    private String fileOrder;

    private String requireOcrFlag;

    private String ticketCode;
}
