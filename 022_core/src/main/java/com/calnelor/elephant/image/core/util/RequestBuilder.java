/*
 * Wraps the entity engine's RequestBuilder so that every chained call returns this subclass. It
 * also accepts conditions written with the metadata library's ConditionOp by converting them, by
 * constant name, to the SDK's ConditionOp. Each override calls the parent to record the condition,
 * returned field, sort or page, then returns this, and each varargs form turns its values into a
 * list and goes through the collection form. removeField edits the condition list of the request
 * that build() returns.
 */
package com.calnelor.elephant.image.core.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Arrays;
import java.util.Collection;

/**
 * The image service's query builder over the entity engine's: conditions, returned fields and
 * paging of one new ConditionQueryRequest; conditions are taken with either engine's operator.
 */
public class RequestBuilder extends com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder {

    @Override
    public RequestBuilder field(String code, ConditionOp op, Collection<?> values) {
        super.field(code, op, values);
        return this;
    }

    @Override
    public RequestBuilder field(String code, ConditionOp op, Object... values) {
        return field(code, op, Arrays.asList(values));
    }

    public RequestBuilder field(String code, com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp op, Collection<?> values) {
        // Picks the SDK constant with the same name(); a name the SDK enum lacks makes valueOf
        // throw IllegalArgumentException, and a null op throws NullPointerException.
        return field(code, ConditionOp.valueOf(op.name()), values);
    }

    public RequestBuilder field(String code, com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp op, Object... values) {
        return field(code, ConditionOp.valueOf(op.name()), Arrays.asList(values));
    }

    /** Drops every condition on the given field codes. */
    public RequestBuilder removeField(String... codes) {
        // Removes each condition whose code equals one of codes, and with no codes nothing
        // changes. contains uses equals, so a null code removes conditions whose code is null.
        build().getConditions().getFields().removeIf(f -> Arrays.asList(codes).contains(f.getCode()));
        return this;
    }

    @Override
    public RequestBuilder item(Collection<String> fields) {
        super.item(fields);
        return this;
    }

    @Override
    public RequestBuilder item(String... fields) {
        return item(Arrays.asList(fields));
    }

    @Override
    public RequestBuilder subItem(String entityCode, Collection<String> fields) {
        super.subItem(entityCode, fields);
        return this;
    }

    @Override
    public RequestBuilder subItem(String entityCode, String... fields) {
        return subItem(entityCode, Arrays.asList(fields));
    }

    @Override
    public RequestBuilder subField(String entityCode, String code, ConditionOp op, Collection<?> values) {
        super.subField(entityCode, code, op, values);
        return this;
    }

    @Override
    public RequestBuilder subField(String entityCode, String code, ConditionOp op, Object... values) {
        return subField(entityCode, code, op, Arrays.asList(values));
    }

    @Override
    public RequestBuilder sort(String field, String order) {
        super.sort(field, order);
        return this;
    }

    @Override
    public RequestBuilder sortAsc(String field) {
        // Goes through this.sort rather than super.sortAsc, so the chain keeps the subclass type;
        // the order string is lowercase asc.
        return sort(field, "asc");
    }

    @Override
    public RequestBuilder pageNo(Integer pageNo) {
        super.pageNo(pageNo);
        return this;
    }

    @Override
    public RequestBuilder pageSize(Integer pageSize) {
        super.pageSize(pageSize);
        return this;
    }
}
