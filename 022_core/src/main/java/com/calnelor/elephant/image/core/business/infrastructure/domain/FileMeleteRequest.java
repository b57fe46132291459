package com.calnelor.elephant.image.core.business.infrastructure.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A file-conversion task: the file, its type and suffix, and where to call back. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FileMeleteRequest {
    private String title;
    private String file;
    private String fileSuffix;
    /**
     * An Integer here but a String in MeleteRequest, so the two requests cannot share values
     * without conversion.
     */
    private Integer type;
    private String reserved;
    private String scene;
    private String callbackUrl;
    private String customerNo;
    private Integer dpi;
}
