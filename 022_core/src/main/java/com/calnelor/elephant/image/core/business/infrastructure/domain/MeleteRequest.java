package com.calnelor.elephant.image.core.business.infrastructure.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A recognition or conversion task for one file: where to fetch it, how, and where to call back. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MeleteRequest {
    private String title;
    private String file;
    private String fileSuffix;
    /**
     * A String here, unlike the Integer type in FileMeleteRequest.
     */
    private String type;
    private String reserved;
    private String scene;
    private String callbackUrl;
    private String customerNo;
    private Integer dpi;
    /**
     * FileMeleteRequest has no group field.
     */
    private String group;
}
