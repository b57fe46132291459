/*
 * Result of a submit-cancel batch: success and failure counts plus a message, defaulting through
 * the builder to zero and empty rather than null.
 */
package com.calnelor.elephant.image.core.facade.dto.commit;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SubmitCancelResponseDto implements Serializable {
    @Builder.Default
    private Integer successfulCount = 0;
    @Builder.Default
    private Integer failedCount = 0;
    @Builder.Default
    private String message = "";
}
