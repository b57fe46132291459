/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.store;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Turns the conditions and sorts of a query request into a test and an order of rows. */
public final class QueryConditions {

    private QueryConditions() {
    }

    /** Whether a stored value holds for the operator and the condition's values. */
    public static boolean test(ConditionOp op, String value, List<String> values) {
        String first = values == null || values.isEmpty() ? null : values.get(0);
        switch (op) {
            case eq:
                return value != null && MemoryStore.compare(value, first) == 0;
            case ne:
                return value == null || MemoryStore.compare(value, first) != 0;
            case gt:
                return value != null && MemoryStore.compare(value, first) > 0;
            case ge:
                return value != null && MemoryStore.compare(value, first) >= 0;
            case lt:
                return value != null && MemoryStore.compare(value, first) < 0;
            case le:
                return value != null && MemoryStore.compare(value, first) <= 0;
            case ge_le:
                return value != null && MemoryStore.compare(value, first) >= 0
                        && (values.size() < 2 || MemoryStore.compare(value, values.get(1)) <= 0);
            case in:
                return value != null && values.stream().anyMatch(v -> MemoryStore.compare(value, v) == 0);
            case ni:
                return value == null || values.stream().noneMatch(v -> MemoryStore.compare(value, v) == 0);
            case like:
                return value != null && first != null && like(value, first);
            case nil:
                return value == null || value.isEmpty();
            default:
                throw new IllegalArgumentException("unknown operator " + op);
        }
    }

    private static boolean like(String value, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return value.contains(pattern);
        }
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(value).matches();
    }

    private static Predicate<Function<String, String>> fields(String prefix, List<FieldCondition> fields) {
        return row -> Optional.ofNullable(fields).orElse(Collections.emptyList()).stream()
                .allMatch(f -> test(f.getOperation(), row.apply(prefix + f.getCode()), f.getValue()));
    }

    public static Predicate<Function<String, String>> of(ConditionQueryRequest request) {
        if (request == null || request.getConditions() == null) {
            return row -> true;
        }
        Predicate<Function<String, String>> own = fields("", request.getConditions().getFields());
        return row -> own.test(row) && Optional.ofNullable(request.getConditions().getEntities())
                .orElse(Collections.emptyList()).stream()
                .allMatch(sub -> fields(sub.getCode() + ".", sub.getFields()).test(row));
    }

    /** The order of the sorts; a text field of the class is sorted as text, any other value as a number where it is one. */
    public static Comparator<Function<String, String>> sort(IEntityClass entityClass, List<FieldSort> sorts) {
        Comparator<Function<String, String>> order = (a, b) -> 0;
        for (FieldSort s : Optional.ofNullable(sorts).orElse(Collections.emptyList())) {
            Comparator<String> values = entityClass.field(s.getField()).filter(f -> f.type() == FieldType.STRING).isPresent()
                    ? Comparator.nullsLast(Comparator.naturalOrder()) : MemoryStore::compare;
            Comparator<Function<String, String>> by = (a, b) -> values.compare(a.apply(s.getField()), b.apply(s.getField()));
            order = order.thenComparing("desc".equalsIgnoreCase(s.getOrder()) ? by.reversed() : by);
        }
        return order;
    }

    /** The test of a query's filters (all must hold). */
    public static Predicate<Function<String, String>> of(ExpRel query) {
        return row -> query == null || query.getFilters().stream().allMatch(node -> holds(node, row));
    }

    private static boolean holds(ExpNode node, Function<String, String> row) {
        if (!(node instanceof ExpCondition)) {
            return true;
        }
        ExpCondition c = (ExpCondition) node;
        if (c.getOperator() == ExpOperator.AND) {
            return c.getExpNodes().stream().allMatch(n -> holds(n, row));
        }
        if (c.getOperator() == ExpOperator.OR) {
            return c.getExpNodes().stream().anyMatch(n -> holds(n, row));
        }
        String field = c.getExpNodes().stream().filter(n -> n instanceof ExpField).map(n -> ((ExpField) n).getName())
                .findFirst().orElse("");
        List<String> values = c.getExpNodes().stream().filter(n -> n instanceof ExpValue)
                .map(n -> ((ExpValue) n).getStrValue()).collect(Collectors.toList());
        return test(c.getOperator().getOp(), row.apply(field), values);
    }
}
