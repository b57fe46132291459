/*
 * Declares a fluent request builder over field conditions, selected items, paging and sorting.
 * Every method returns T, so calls can be chained when an implementation returns itself.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;

/**
 * 寻址请求对象
 */
public interface IRequest<T> {

    /**
     * Most settings come as a List overload and a varargs overload, and each sub variant takes the
     * parent code before the sub codes or items.
     */
    T field(String code, ConditionOp op, List<?> values);

    T subField(String code, String subCode, ConditionOp op, List<?> values);

    T field(String code, ConditionOp op, Object... values);

    T subField(String code, String subCode, ConditionOp op, Object... values);

    T removeField(List<String> codes);

    T removeSubField(String code, List<String> subCodes);

    T removeField(String... codes);

    T removeSubField(String code, String... subCodes);

    T item(List<String> items);

    T subItem(String code, List<String> subItems);

    T item(String... items);

    T subItem(String code, String... subItems);

    T removeItem(List<String> items);

    T removeSubItem(String code, List<String> subItems);

    T removeItem(String... items);

    T removeSubItem(String code, String... subItems);

    T pageNo(Integer pageNo);

    T pageSize(Integer pageSize);

    T sort(String fieldCode, String type);

    T clearSort();


}
