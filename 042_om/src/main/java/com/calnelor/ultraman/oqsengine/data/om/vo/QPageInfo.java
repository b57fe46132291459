/*
 * Page of rows plus a total count; the no-args constructor starts rows as an empty list.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QPageInfo<T> {
    private List<T> rows = new ArrayList<>();
    private long total;
}
