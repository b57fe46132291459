package com.calnelor.elephant.image.core.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;

/**
 * Fluent query builder: every method returns T so that calls can be chained. field and subField
 * add a condition, and their Collection and varargs overloads take the same values in two forms.
 * removeField and removeSubField drop conditions. item and subItem choose which fields are
 * returned, and removeItem and removeSubItem take them out again. pageNo and pageSize set paging.
 * sort adds an ordering by field and direction, and clearSort removes all orderings. What empty,
 * null or duplicate arguments do is decided by the implementation.
 */
public interface IRequest<T> {

    /**
     * 查询字段集合
     *
     * @param field     搜索字段
     * @param op        条件操作符
     * @param fieldList 相关集合，某些命令可能存在多个对象，该处传参会以集合的方式赋值
     * @return request
     */
    T field(String field, ConditionOp op, Collection<?> fieldList);

    /**
     * 查询字段集合
     *
     * @param field      搜索字段
     * @param op         条件操作符
     * @param fieldValue 相关值，某些命令可能存在多个对象，该处传参会以变更参数的方式赋值
     * @return request
     */
    T field(String field, ConditionOp op, Object... fieldValue);

    /**
     * 查询字段集合
     *
     * @param field     搜索字段
     * @param subField  子字段
     * @param op        条件操作符
     * @param fieldList 相关集合，某些命令可能存在多个对象，该处传参会以集合的方式赋值
     * @return request
     */
    T subField(String field, String subField, ConditionOp op, Collection<?> fieldList);

    /**
     * 查询字段集合
     *
     * @param field      搜索字段
     * @param subField   子字段
     * @param op         条件操作符
     * @param fieldValue 相关值，某些命令可能存在多个对象，该处传参会以变更参数的方式赋值
     * @return request
     */
    T subField(String field, String subField, ConditionOp op, Object... fieldValue);

    /**
     * 处理field
     *
     * @param fieldNames
     * @return
     */
    T removeField(Collection<String> fieldNames);

    /**
     * 处理field
     *
     * @param fieldNames
     * @return
     */
    T removeField(String... fieldNames);

    /**
     * 处理field
     *
     * @param fieldName
     * @param subFieldNames
     * @return
     */
    T removeSubField(String fieldName, Collection<String> subFieldNames);

    /**
     * 处理field
     *
     * @param fieldName
     * @param subFieldNames
     * @return
     */
    T removeSubField(String fieldName, String... subFieldNames);

    /**
     * 处理item
     *
     * @param fieldNames
     * @return
     */
    T item(Collection<String> fieldNames);

    /**
     * 处理item
     *
     * @param fieldNames
     * @return
     */
    T item(String... fieldNames);

    /**
     * 处理item
     *
     * @param fieldName
     * @param subFieldNames
     * @return
     */
    T subItem(String fieldName, Collection<String> subFieldNames);

    /**
     * 处理item
     *
     * @param fieldName
     * @param subFieldNames
     * @return
     */
    T subItem(String fieldName, String... subFieldNames);

    /**
     * 处理item
     *
     * @param fieldNames
     * @return
     */
    T removeItem(Collection<String> fieldNames);

    /**
     * 处理item
     *
     * @param fieldNames
     * @return
     */
    T removeItem(String... fieldNames);

    /**
     * 处理item
     *
     * @param fieldName
     * @param subFieldNames
     * @return
     */
    T removeSubItem(String fieldName, Collection<String> subFieldNames);

    /**
     * 处理item
     *
     * @param fieldName
     * @param subFieldNames
     * @return
     */
    T removeSubItem(String fieldName, String... subFieldNames);

    /**
     * 设置页码
     *
     * @param pageNo 页码
     * @return 返回处理后的对象
     */
    T pageNo(Integer pageNo);

    /**
     * 设置页大小
     *
     * @param pageSize 页码
     * @return 返回处理后的对象
     */
    T pageSize(Integer pageSize);

    /**
     * 执行排序
     *
     * @param field     排序属性
     * @param direction 排序方向
     * @return 返回处理后的对象
     */
    T sort(String field, String direction);

    /**
     * 清空排序条件
     *
     * @return 返回处理后的对象
     */
    T clearSort();
}
