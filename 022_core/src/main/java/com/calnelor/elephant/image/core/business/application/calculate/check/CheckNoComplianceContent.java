/*
 * Holds a title with right and wrong text, built through the Lombok builder.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckNoComplianceContent {
    private String title;
    private String right;
    private String wrong;
}
