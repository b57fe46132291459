/*
 * Serializable tally of pending, image, exception, warning and unlinked-image counts. Each count
 * starts at 0 rather than null, so an unset count reads as zero, while batchNo, startTime and
 * endTime start null.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BillSummaryCount implements Serializable {
    /**
     * 待提交数量
     */
    private Integer pendingSubmitCount = 0;

    /**
     * 影像数量
     */
    private Integer imageCount = 0;

    /**
     * 异常数量
     */
    private Integer exceptionCount = 0;

    /**
     * 预警数量
     */
    private Integer warningCount = 0;

    /**
     * 未关联影像数
     */
    private Integer noRelImageCount = 0;

    private List<String> batchNo;

    private Long startTime;

    private Long endTime;
}
