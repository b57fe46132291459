/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/** Builds queries: the conditions of a request become one AND of field comparisons. */
public final class ExpFactory {

    /** The query of every row. */
    public static final ExpQuery EMPTY = new ExpQuery();

    private ExpFactory() {
    }

    private static ExpCondition compare(String prefix, FieldCondition f) {
        List<ExpNode> nodes = new ArrayList<>();
        nodes.add(ExpField.field(prefix + f.getCode()));
        Optional.ofNullable(f.getValue()).orElse(Collections.emptyList()).forEach(v -> nodes.add(ExpValue.from(v)));
        return ExpCondition.call(ExpOperator.from(f.getOperation()), nodes);
    }

    public static ExpQuery createFrom(Conditions conditions, EntityItem entity, List<NameMapping> mapping,
                                      List<FieldSort> sort, Integer pageNo, Integer pageSize) {
        List<ExpNode> all = new ArrayList<>();
        if (conditions != null) {
            Optional.ofNullable(conditions.getFields()).orElse(Collections.emptyList()).forEach(f -> all.add(compare("", f)));
            Optional.ofNullable(conditions.getEntities()).orElse(Collections.emptyList()).forEach(sub ->
                    Optional.ofNullable(sub.getFields()).orElse(Collections.emptyList()).forEach(f -> all.add(compare(sub.getCode() + ".", f))));
        }
        ExpQuery query = new ExpQuery();
        if (!all.isEmpty()) {
            query.filters(ExpCondition.call(ExpOperator.AND, all));
        }
        ConditionQueryRequest keys = new ConditionQueryRequest();
        keys.setEntity(entity);
        query.project(keys.getStringKeys().stream().map(ExpField::field).collect(Collectors.toList()));
        if (sort != null && !sort.isEmpty()) {
            query.sort(new ExpSort(sort));
        }
        if (pageNo != null || pageSize != null) {
            query.setRange(new ExpRange(pageNo, pageSize));
        }
        return query;
    }

    public static ExpQuery createFrom(ConditionQueryRequest request) {
        return createFrom(request.getConditions(), request.getEntity(), request.getMapping(), request.getSort(),
                request.getPageNo(), request.getPageSize());
    }

    /** Every entry must equal its value. */
    public static ExpQuery createFrom(Map<String, Object> values) {
        List<ExpNode> all = values.entrySet().stream().map(e -> ExpCondition.call(ExpOperator.EQUALS,
                ExpField.field(e.getKey()), ExpValue.from(e.getValue()))).collect(Collectors.toList());
        return all.isEmpty() ? new ExpQuery() : new ExpQuery().filters(ExpCondition.call(ExpOperator.AND, all));
    }
}
