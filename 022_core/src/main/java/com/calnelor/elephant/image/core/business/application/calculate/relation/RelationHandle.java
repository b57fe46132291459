/*
 * Contract for relation handlers: enable decides from the context whether a handler applies, and
 * handle carries the change out.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public interface RelationHandle {
    /**
     * @Description: 是否启用
     * @Param: [context]
     * @return: boolean
     */
    boolean enable(RelationContext context);

    /**
     * @Description: 处理
     * @Param: [context]
     * @return: void
     */
    void handle(RelationContext context);

    /**
     * Both values go through a fastjson round trip into JSONObjects, so maps and beans compare by
     * JSON field name. A null value acts as an empty object, and a null field list gives false.
     * Example: old {a:1} and new {a:2} give true for fields [a], while fields [b] reads null on
     * both sides and gives false.
     */
    default boolean diff(Object oldValue, Object newValue, List<String> fields) {
        JSONObject oldObject = oldValue == null ? new JSONObject() : JSON.parseObject(JSON.toJSONString(oldValue));
        JSONObject newObject = newValue == null ? new JSONObject() : JSON.parseObject(JSON.toJSONString(newValue));
        return (fields == null ? Stream.<String>empty() : fields.stream())
                .anyMatch(field -> !Objects.equals(oldObject.get(field), newObject.get(field)));
    }
}
