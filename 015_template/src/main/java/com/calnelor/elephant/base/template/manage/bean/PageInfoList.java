package com.calnelor.elephant.base.template.manage.bean;

import java.util.List;

/**
 * 分页结果
 */
@lombok.Data
@lombok.Builder(toBuilder = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class PageInfoList {

    /**
     * 页码，从1开始
     */
    private int page;

    /**
     * 页大小
     */
    private int pageSize;

    /**
     * 总条数
     */
    private Long count;

    /**
     * 当前页数据
     */
    private List<?> datas;
}
