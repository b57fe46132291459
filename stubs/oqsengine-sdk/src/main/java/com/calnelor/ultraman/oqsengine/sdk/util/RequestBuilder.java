/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.util;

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
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/** Builds a ConditionQueryRequest; values are kept as strings. */
public class RequestBuilder {

    /** The page a built request reads when the builder names none: the first, of as many rows as callers read whole. */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    private final ConditionQueryRequest request;

    public RequestBuilder() {
        this(new ConditionQueryRequest());
    }

    public RequestBuilder(ConditionQueryRequest request) {
        this.request = request;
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

    private static List<String> strings(Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.toList());
    }

    /** A condition given only null values is left out: callers pass null for "any value". */
    public RequestBuilder field(String code, ConditionOp op, Collection<?> values) {
        if (values != null && !values.isEmpty() && values.stream().allMatch(Objects::isNull)) {
            return this;
        }
        request.getConditions().getFields().add(new FieldCondition(code, op, strings(values)));
        return this;
    }

    public RequestBuilder field(String code, ConditionOp op, Object... values) {
        return field(code, op, Arrays.asList(values));
    }

    public RequestBuilder subField(String entityCode, String code, ConditionOp op, Collection<?> values) {
        SubFieldCondition sub = request.getConditions().getEntities().stream()
                .filter(x -> x.getCode().equals(entityCode)).findFirst().orElseGet(() -> {
                    SubFieldCondition s = new SubFieldCondition();
                    s.setCode(entityCode);
                    s.setFields(new ArrayList<>());
                    request.getConditions().getEntities().add(s);
                    return s;
                });
        sub.getFields().add(new FieldCondition(code, op, strings(values)));
        return this;
    }

    public RequestBuilder subField(String entityCode, String code, ConditionOp op, Object... values) {
        return subField(entityCode, code, op, Arrays.asList(values));
    }

    public RequestBuilder item(Collection<String> fields) {
        request.getEntity().setFields(new ArrayList<>(fields));
        return this;
    }

    public RequestBuilder item(String... fields) {
        return item(Arrays.asList(fields));
    }

    public RequestBuilder subItem(String entityCode, Collection<String> fields) {
        request.getEntity().getEntities().removeIf(x -> x.getCode().equals(entityCode));
        SubEntityItem item = new SubEntityItem();
        item.setCode(entityCode);
        item.setFields(new ArrayList<>(fields));
        request.getEntity().getEntities().add(item);
        return this;
    }

    public RequestBuilder subItem(String entityCode, String... fields) {
        return subItem(entityCode, Arrays.asList(fields));
    }

    public RequestBuilder pageNo(Integer pageNo) {
        request.setPageNo(pageNo);
        return this;
    }

    public RequestBuilder pageSize(Integer pageSize) {
        request.setPageSize(pageSize);
        return this;
    }

    public RequestBuilder sort(String field, String order) {
        FieldSort sort = new FieldSort();
        sort.setField(field);
        sort.setOrder(order);
        request.getSort().add(sort);
        return this;
    }

    public RequestBuilder sortAsc(String field) {
        return sort(field, "asc");
    }

    /**
     * A new request over the builder's conditions, items and sort, with a page number and size of its
     * own (page 1 of DEFAULT_PAGE_SIZE where the builder set none): a caller that pages what it got leaves
     * the builder's page as it is.
     */
    public ConditionQueryRequest build() {
        ConditionQueryRequest built = new ConditionQueryRequest();
        built.setPageNo(Optional.ofNullable(request.getPageNo()).orElse(1));
        built.setPageSize(Optional.ofNullable(request.getPageSize()).orElse(DEFAULT_PAGE_SIZE));
        built.setConditions(request.getConditions());
        built.setSort(request.getSort());
        built.setEntity(request.getEntity());
        built.setMapping(request.getMapping());
        built.setToManyRelations(request.getToManyRelations());
        return built;
    }
}
