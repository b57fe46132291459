package com.calnelor.elephant.basecommon.process.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页列表结果
 *
 * @param <T> 行类型
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ListResult<T> {

    /**
     * 总条数
     */
    private Long total;

    /**
     * 当前页数据
     */
    private List<T> list;
}
