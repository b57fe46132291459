/*
 * Wraps the entity engine SDK's query builder so that each chained call returns this subclass
 * rather than the parent type, letting callers chain these methods without casts. Each override
 * passes its arguments unchanged to the parent method, which fills the condition query request,
 * and then returns this same instance. All request state therefore lives in the parent, and calls
 * may come in any order.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collection;

/**
 * The entity engine's query builder, with its chained calls typed to this class.
 */
public class RequestBuilder extends com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder {

    public RequestBuilder() {
    }

    /** Adds to the given request. */
    public RequestBuilder(ConditionQueryRequest request) {
        super(request);
    }

    @Override
    public RequestBuilder field(String code, ConditionOp op, Collection<?> values) {
        super.field(code, op, values);
        return this;
    }

    /**
     * A Collection argument resolves to the Collection overload above, since Java prefers a match
     * without varargs; only arrays or separate values reach this form.
     */
    @Override
    public RequestBuilder field(String code, ConditionOp op, Object... values) {
        super.field(code, op, values);
        return this;
    }

    @Override
    public RequestBuilder subField(String entityCode, String code, ConditionOp op, Object... values) {
        super.subField(entityCode, code, op, values);
        return this;
    }

    @Override
    public RequestBuilder item(Collection<String> fields) {
        super.item(fields);
        return this;
    }

    @Override
    public RequestBuilder item(String... fields) {
        super.item(fields);
        return this;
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

    @Override
    public RequestBuilder sortAsc(String field) {
        super.sortAsc(field);
        return this;
    }

    /**
     * Unlike sortAsc, the order is free text that this class hands on unchecked.
     */
    @Override
    public RequestBuilder sort(String field, String order) {
        super.sort(field, order);
        return this;
    }
}
