package com.calnelor.elephant.wilmar.image.core.util;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The entity engine's query builder, chaining in this type; with(...) runs the built query.
 */
public class RequestBuilder extends com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder {

    public RequestBuilder() {
    }

    /** Goes on building the given request. */
    public RequestBuilder(ConditionQueryRequest request) {
        super(request);
    }

    /** Drops the conditions on the given fields. */
    public RequestBuilder removeField(String... codes) {
        // Every condition whose code is listed is removed, including repeats. Codes that aren't
        // present are ignored.
        List<String> removed = Arrays.asList(codes);
        build().getConditions().getFields().removeIf(condition -> removed.contains(condition.getCode()));
        return this;
    }

    /** The query as built so far, run on the entity class. */
    public Query with(EntityService entityService, IEntityClass entityClass) {
        return new Query(entityService, entityClass);
    }

    /**
     * The overrides exist only to return this subtype, so chains keep access to removeField and
     * with.
     */
    @Override
    public RequestBuilder field(String code, ConditionOp op, Collection<?> values) {
        super.field(code, op, values);
        return this;
    }

    @Override
    public RequestBuilder field(String code, ConditionOp op, Object... values) {
        super.field(code, op, values);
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
    public RequestBuilder sort(String field, String order) {
        super.sort(field, order);
        return this;
    }

    /**
     * Query is an inner class, so it sees later changes to its builder. Each call re-reads
     * build().
     */
    public class Query {
        private final EntityService entityService;
        private final IEntityClass entityClass;

        Query(EntityService entityService, IEntityClass entityClass) {
            this.entityService = entityService;
            this.entityClass = entityClass;
        }

        /** The rows of the current page; none when the query fails. */
        public List<Map<String, Object>> list() {
            return entityService.findByCondition(entityClass, build()).map(result -> result._2).getOrElse(Collections.emptyList());
        }

        /** The rows of the current page among the given ids; none when the query fails. */
        public List<Map<String, Object>> byIds(List<Long> ids) {
            return entityService.findByConditionWithIds(entityClass, ids, build()).map(result -> result._2).getOrElse(Collections.emptyList());
        }
    }
}
