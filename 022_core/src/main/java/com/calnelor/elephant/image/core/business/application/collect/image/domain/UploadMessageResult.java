package com.calnelor.elephant.image.core.business.application.collect.image.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The notice of the upload page: the backlog of the PDF transform queue and, when it is above the
 * threshold, the tip that tells the user how long a PDF will wait.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UploadMessageResult {

    /**
     * Boxed Integer: the all-args constructor and the setter accept null, so check it before
     * unboxing.
     */
    private Integer queueSize;

    private String message;
}
