/*
 * Serializable summary of ticket count and tax totals, with amounts held as decimal-formatted
 * strings.
 */
package com.calnelor.elephant.image.core.facade.dto.statistics;

import java.io.Serializable;
import lombok.Builder;
import lombok.Data;

/**
 * Builder.Default keeps these zero defaults for builder-created instances instead of null.
 */
@Data
@Builder
public class TicketStatisticsDto implements Serializable {
    /**
     * 发票总数
     */
    @Builder.Default
    private Integer totalNum = 0;
    /**
     * 价税合计
     */
    @Builder.Default
    private String totalAmountWithTax = "0.00";
    /**
     * 税额
     */
    @Builder.Default
    private String totalTaxAmount = "0.00";
}
