// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

/** JSON helpers over fastjson. */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static boolean isValid(String text) {
        return JSON.isValid(text);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T parseObject(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> parseArray(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    /** A JSON text, or any bean or map, as a map of its top-level entries. */
    public static Map<String, Object> toMap(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return JSON.parseObject((String) value, new TypeReference<Map<String, Object>>() { });
        }
        return (JSONObject) JSON.toJSON(value);
    }
}
