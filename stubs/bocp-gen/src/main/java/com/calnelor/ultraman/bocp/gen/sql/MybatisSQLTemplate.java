// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.sql;

import com.calnelor.ultraman.bocp.gen.sql.pojo.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * SQL provider of the generated mappers' condition queries. The params map holds "tableName" and
 * "request" (a ConditionQueryRequest); every value goes in as a parameter bound from the request.
 */
public class MybatisSQLTemplate {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");

    public String querys(Map<String, Object> params) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(name(params.get("tableName")));
        ConditionQueryRequest request = (ConditionQueryRequest) params.get("request");
        if (request == null) {
            return sql.toString();
        }
        List<ConditionQueryRequest.FieldCondition> fields = request.getConditions() == null ? null : request.getConditions().getFields();
        for (int i = 0; fields != null && i < fields.size(); i++) {
            ConditionQueryRequest.FieldCondition field = fields.get(i);
            String value = "#{request.conditions.fields[" + i + "].value[0]}";
            sql.append(i == 0 ? " WHERE " : " AND ").append(name(field.getCode()));
            switch (field.getOperation()) {
                case "eq": sql.append(" = ").append(value); break;
                case "ne": sql.append(" <> ").append(value); break;
                case "gt": sql.append(" > ").append(value); break;
                case "ge": sql.append(" >= ").append(value); break;
                case "lt": sql.append(" < ").append(value); break;
                case "le": sql.append(" <= ").append(value); break;
                case "like": sql.append(" LIKE CONCAT('%', ").append(value).append(", '%')"); break;
                case "nil": sql.append(" IS NULL"); break;
                case "in":
                case "ni":
                    sql.append("ni".equals(field.getOperation()) ? " NOT IN (" : " IN (");
                    for (int j = 0; j < field.getValue().size(); j++) {
                        sql.append(j == 0 ? "" : ", ").append("#{request.conditions.fields[").append(i).append("].value[").append(j).append("]}");
                    }
                    sql.append(')');
                    break;
                default: throw new IllegalArgumentException("unknown operation " + field.getOperation());
            }
        }
        List<ConditionQueryRequest.FieldSort> sort = request.getSort();
        for (int i = 0; sort != null && i < sort.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(name(sort.get(i).getField()))
                    .append("desc".equalsIgnoreCase(sort.get(i).getOrder()) ? " DESC" : " ASC");
        }
        if (request.getPageSize() != null) {
            int pageNo = request.getPageNo() == null || request.getPageNo() < 1 ? 1 : request.getPageNo();
            params.put("offset", (pageNo - 1) * request.getPageSize());
            sql.append(" LIMIT #{offset}, #{request.pageSize}");
        }
        return sql.toString();
    }

    private static String name(Object name) {
        if (name == null || !NAME.matcher(name.toString()).matches()) {
            throw new IllegalArgumentException("not a column or table name: " + name);
        }
        return name.toString();
    }
}
