/*
 * Summary of a batch bill commit with several counters, a message and the distinct failures;
 * builder defaults give zero counts and an empty message rather than null.
 */
package com.calnelor.elephant.image.core.facade.dto.commit;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class BillCommitResponseDto implements Serializable {
    @Builder.Default
    private Integer selectedCount = 0;
    @Builder.Default
    private Integer successfulCount = 0;
    @Builder.Default
    private Integer failedCount = 0;
    @Builder.Default
    private Integer calculateCount = 0;
    @Builder.Default
    private String message = "";

    @Builder.Default
    private Set<BillCommitFailDto> failDtoList = new LinkedHashSet<>();
}
