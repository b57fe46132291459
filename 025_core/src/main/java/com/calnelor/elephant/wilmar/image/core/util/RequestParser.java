/*
 * Wraps a ConditionQueryRequest and edits it in place through chained calls. These cover filter
 * conditions on the main object and on named sub-objects, the selected field lists, paging and
 * sort, plus lookups of condition values already set. The private constructor, reached through
 * parse, fills each null container first, so later methods can read or add to them without null
 * checks. Every method that changes the request returns this, and each change goes to the caller's
 * own request object, since the wrapper stores that reference.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubEntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubFieldCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class RequestParser implements IRequest<RequestParser>{

    private ConditionQueryRequest request;

    private RequestParser(ConditionQueryRequest request) {
        // A null request is rejected with ElephantException before anything is stored.
        if (request == null) {
            throw new ElephantException("request为空，无法转换");
        }
        this.request = request;

        // Missing containers are created from the outer object inward, because the inner checks
        // call getters on the outer ones; conditions must exist before its fields list is checked.
        if (request.getConditions() == null) {
            request.setConditions(new Conditions());
        }

        if (request.getConditions().getFields() == null) {
            request.getConditions().setFields(new ArrayList<>());
        }

        if (request.getConditions().getEntities() == null) {
            request.getConditions().setEntities(new ArrayList<>());
        }

        if (request.getSort() == null) {
            request.setSort(new ArrayList<>());
        }

        if (request.getEntity() == null) {
            request.setEntity(new EntityItem());
        }

        if (request.getEntity().getFields() == null) {
            request.getEntity().setFields(new ArrayList<>());
        }
        if (request.getEntity().getEntities() == null) {
            request.getEntity().setEntities(new ArrayList<>());
        }

    }

    /**
     * 获取一个包裹对象
     * @param request 原始的查询请求对象
     * @return 包裹对象
     */
    public static RequestParser parse(ConditionQueryRequest request) {
        // Each call builds a new wrapper, but two wrappers over one request edit the same lists.
        return new RequestParser(request);
    }

    /**
     * 设置当前对象的指定查询字段
     * @param code 字段code
     * @param op 条件类型
     * @param values 字段值
     * @return 包裹类
     */
    @Override
    public RequestParser field(String code, ConditionOp op, List<?> values) {
        // String.valueOf turns each value into text, so a null element becomes the string "null";
        // a null list fails here.
        List<String> strValues = values.stream().map(String::valueOf).collect(Collectors.toList());
        FieldCondition fieldCondition = new FieldCondition();
        fieldCondition.setCode(code);
        fieldCondition.setOperation(op);
        fieldCondition.setValue(strValues);
        // Appended without looking for an existing condition on the same code, so repeated calls
        // leave duplicates and value() reads only the first.
        this.request.getConditions().getFields().add(fieldCondition);
        return this;
    }

    /**
     * 设置当前对象的指定子对象增加查询字段
     * @param entityCode 子对象code
     * @param code 字段code
     * @param op 条件类型
     * @param values 字段值
     * @return 包裹类
     */
    @Override
    public RequestParser subField(String entityCode, String code, ConditionOp op, List<?> values) {
        List<String> strValues = values.stream().map(String::valueOf).collect(Collectors.toList());

        // The sub-condition group for entityCode is created once if absent, so the filter below
        // finds at least one group to add to.
        boolean isExists = this.request.getConditions().getEntities()
                .stream()
                .anyMatch(field->field.getCode().equals(entityCode));

        if (!isExists) {
            SubFieldCondition subFieldCondition = new SubFieldCondition();
            subFieldCondition.setCode(entityCode);
            subFieldCondition.setFields(new ArrayList<>());
            this.request.getConditions().getEntities().add(subFieldCondition);
        }

        // If several groups share the code, each gets its own new condition, all holding the same
        // strValues list.
        this.request.getConditions().getEntities()
                .stream()
                .filter(subField->subField.getCode().equals(entityCode))
                .forEach(subField->{

                    FieldCondition fieldCondition = new FieldCondition();
                    fieldCondition.setCode(code);
                    fieldCondition.setOperation(op);
                    fieldCondition.setValue(strValues);
                    subField.getFields().add(fieldCondition);
                });
        return this;
    }

    /**
     * 设置当前对象的指定查询字段
     * @param code 字段code
     * @param op 条件类型
     * @param values 字段值
     * @return 包裹类
     */
    @Override
    public RequestParser field(String code, ConditionOp op, Object... values) {
        // Converts to strings and hands off to the list overload, whose second conversion leaves
        // the strings as they are.
        List<String> strValues = Arrays.stream(values).map(String::valueOf).collect(Collectors.toList());
        this.field(code, op, strValues);
        return this;
    }

    /**
     * 设置当前对象的指定子对象增加查询字段
     * @param entityCode 子对象code
     * @param code 字段code
     * @param op 条件类型
     * @param values 字段值
     * @return 包裹类
     */
    @Override
    public RequestParser subField(String entityCode, String code, ConditionOp op, Object... values) {
        // Same conversion and hand-off as the varargs field overload, here to the list form of
        // subField.
        List<String> strValues = Arrays.stream(values).map(String::valueOf).collect(Collectors.toList());
        this.subField(entityCode, code, op, strValues);
        return this;
    }

    /**
     * 移除指定的查询字段
     * @param codes 要移除的字段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeField(List<String> codes) {
        // Drops every condition whose code is listed, duplicates included; codes not present are
        // ignored.
        this.request.getConditions().getFields().removeIf(field->codes.contains(field.getCode()));
        return this;
    }

    /**
     * 移除指定的子对象字段
     * @param entityCode 子对象code
     * @param codes 要移除的自段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeSubField(String entityCode, List<String> codes) {
        // Only fields inside matching groups are removed; the group stays even if it becomes
        // empty, and an unknown entityCode changes nothing.
        this.request.getConditions().getEntities().stream()
                .filter(subField->subField.getCode().equals(entityCode))
                .forEach(subField->{subField.getFields().removeIf(field->codes.contains(field.getCode()));});
        return this;
    }

    /**
     * 移除指定的查询字段
     * @param codes 要移除的字段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeField(String... codes) {
        // Varargs form, wrapped with Arrays.asList and passed to the list version.
        return this.removeField(Arrays.asList(codes));
    }

    /**
     * 移除指定的子对象字段
     * @param entityCode 子对象code
     * @param codes 要移除的自段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeSubField(String entityCode, String... codes) {
        return this.removeSubField(entityCode, Arrays.asList(codes));
    }

    /**
     * 设置当前对象指定的查询字段
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser item(List<String> fields) {
        // Removing then re-adding moves the given fields to the end without duplicating them; e.g.
        // [a, b, c] with item(b, d) becomes [a, c, b, d].
        this.request.getEntity().getFields().removeAll(fields);
        this.request.getEntity().getFields().addAll(fields);
        return this;
    }

    /**
     * 设置当前对象指定子对象字段
     * @param entityCode 子对象code
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser subItem(String entityCode, List<String> fields) {
       
        // Same create-if-absent step as subField, but on the selected sub-objects of the entity
        // rather than on the conditions.
        boolean isExists = this.request.getEntity().getEntities()
                .stream()
                .anyMatch(field->field.getCode().equals(entityCode));

        if (!isExists) {
            SubEntityItem subEntityItem = new SubEntityItem();
            subEntityItem.setCode(entityCode);
            subEntityItem.setFields(new ArrayList<>());
            this.request.getEntity().getEntities().add(subEntityItem);
        }
        
        this.request.getEntity().getEntities()
                .stream()
                .filter(subField->subField.getCode().equals(entityCode))
                .forEach(subField->{
                    // Same remove-then-add ordering as item, applied to each matching sub-object.
                    subField.getFields().removeAll(fields);
                    subField.getFields().addAll(fields);
                });
        return this;
    }

    /**
     * 设置当前对象指定的查询字段
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser item(String... fields) {
        return this.item(Arrays.asList(fields));
    }

    /**
     * 设置当前对象指定子对象字段
     * @param entityCode 子对象code
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser subItem(String entityCode, String... fields) {
        return this.subItem(entityCode, Arrays.asList(fields));
    }

    /**
     * 移除当前对象的指定查询字段
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeItem(List<String> fields) {
        // removeAll drops every occurrence of each listed field; fields that are not selected are
        // ignored.
        this.request.getEntity().getFields().removeAll(fields);
        return this;
    }

    /**
     * 移除当前对象的指定子对象查询字段
     * @param entityCode 子对象code
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeSubItem(String entityCode, List<String> fields) {
        // A sub-object left with no fields stays in the entity list.
        this.request.getEntity().getEntities().stream()
                .filter(subField->subField.getCode().equals(entityCode))
                .forEach(subField->{subField.getFields().removeAll(fields);});
        return this;
    }

    /**
     * 移除当前对象的指定查询字段
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeItem(String... fields) {
        return this.removeItem(Arrays.asList(fields));
    }

    /**
     * 移除当前对象的指定子对象查询字段
     * @param entityCode 子对象code
     * @param fields 字段code
     * @return 包裹类
     */
    @Override
    public RequestParser removeSubItem(String entityCode, String... fields) {
        return this.removeSubItem(entityCode, Arrays.asList(fields));
    }

    /**
     * 设置查询页码
     * @param pageNo 页码
     * @return 包裹类
     */
    @Override
    public RequestParser pageNo(Integer pageNo) {
        // Stored as given, null included, with no range check.
        this.request.setPageNo(pageNo);
        return this;
    }

    /**
     * 设置每页多少记录
     * @param pageSize 页的大小
     * @return 包裹类
     */
    @Override
    public RequestParser pageSize(Integer pageSize) {
        // Stored as given, like pageNo.
        this.request.setPageSize(pageSize);
        return this;
    }

    /**
     * 指定排序字段
     * @param field 排序字段code
     * @param order 排序规则
     * @return 包裹类
     */
    @Override
    public RequestParser sort(String field, String order) {
        FieldSort fieldSort = new FieldSort();
        fieldSort.setField(field);
        fieldSort.setOrder(order);
        // Sort entries accumulate in call order; adding the same field twice keeps both entries,
        // so clearSort is needed to replace the sort.
        this.request.getSort().add(fieldSort);
        return this;
    }

    /**
     * 清空排序规则
     * @return 包裹类
     */
    @Override
    public RequestParser clearSort() {
        // Clears the list in place rather than replacing it, so it stays non-null as the
        // constructor set it up.
        this.request.getSort().clear();
        return this;
    }

    /**
     * 获取指定的查询字段所有匹配值
     * @param code 字段code
     * @return 全部匹配值
     */
    public List<String> value(String code){
        // Only the first condition with this code is read; when none exists a new empty list is
        // returned instead of null.
        Optional<FieldCondition> optional = this.request.getConditions().getFields()
                .stream()
                .filter(field -> field.getCode().equals(code))
                .findFirst();
        if (!optional.isPresent()){
            return new ArrayList<>();
        }
        return optional.get().getValue();
    }

    /**
     * 获取指定的查询字段匹配到的第N个值
     * @param code 字段code
     * @param index 获取第N个值（索引）
     * @return 第N个值
     */
    public String value(String code, int index) {
        // Negative or out-of-range indexes give null rather than an exception; e.g. values [x, y]
        // give y for index 1 and null for index 2.
        if (index < 0) {
            return null;
        }
        List<String> values = this.value(code);
        if (!values.isEmpty() && values.size() > index) {
            return values.get(index);
        }
        return null;
    }

    /**
     * 获取指定子对象字段
     * @param entityCode 子对象code
     * @param code 字段code
     * @return 全部匹配到的值
     */
    public List<String> subValue(String entityCode, String code){
        // Finds the first group with entityCode, then the first field with code inside it; a miss
        // at either step gives a new empty list.
        Optional<SubFieldCondition> optional = this.request.getConditions().getEntities()
                .stream()
                .filter(subField -> subField.getCode().equals(entityCode))
                .findFirst();
        if (!optional.isPresent()){
            return new ArrayList<>();
        }
        Optional<FieldCondition> fieldOptional = optional.get().getFields()
                .stream()
                .filter(field -> field.getCode().equals(code))
                .findFirst();
        if (!fieldOptional.isPresent()) {
            return new ArrayList<>();
        }
        return fieldOptional.get().getValue();
    }

    /**
     * 获取指定子对象查询字段匹配的第N个值
     * @param entityCode 子对象code
     * @param code 字段code
     * @param index 获取第N个值（索引）
     * @return 第N个值
     */
    public String subValue(String entityCode, String code, int index){
        // Same bounds handling as value(code, index), applied to the list from subValue.
        if (index < 0) {
            return null;
        }
        List<String> values = this.subValue(entityCode, code);
        if (!values.isEmpty() && values.size() > index) {
            return values.get(index);
        }
        return null;
    }

}
