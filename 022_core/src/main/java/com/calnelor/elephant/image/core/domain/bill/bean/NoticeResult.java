/*
 * Carries success and failure counts plus failure entries as string maps.
 */
package com.calnelor.elephant.image.core.domain.bill.bean;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class NoticeResult {
    private int countSuc;
    private int countFailed;
    /**
     * Null unless set through the builder; unset counts are zero.
     */
    private List<Map<String, String>> failedList;
}
