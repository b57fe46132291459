/*
 * Fluent contract for building condition queries, in which every method returns T so that calls
 * can be chained. Conditions on fields or sub-fields, the selected items, paging and sorting are
 * each added or removed through it. Every method that takes a Collection has a varargs twin.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;

/**
 * 条件查询接口
 */
public interface IRequest<T> {

    T field(String field, ConditionOp op, Collection<?> values);

    T field(String field, ConditionOp op, Object... values);


    T subField(String field, String subField, ConditionOp op, Collection<?> values);

    T subField(String field, String subField, ConditionOp op, Object... values);

    T removeField(Collection<String> fields);

    T removeField(String... fields);


    T removeSubField(String field, Collection<String> subField);

    T removeSubField(String field, String... subField);

    T item(Collection<String> items);

    T item(String... items);


    T subItem(String item, Collection<String> subItem);

    T subItem(String item, String... subItem);

    T removeItem(Collection<String> itemsRemove);

    T removeItem(String... itemsRemove);

    T removeSubItem(String items, String... setItemsRemove);

    T removeSubItem(String items, Collection<String> setItemsRemove);




    /**
     * Paging takes a boxed Integer, so null can be passed.
     */
    T pageNo(Integer pageNo);

    T pageSize(Integer pageSize);

    T sort(String sort, String name);

    T clearSort();

}
