/*
 * Converts between entity maps and Java beans, handling key casing and LocalDateTime values in
 * both directions. convertObject keeps only entries that match a field of the target class and
 * turns epoch values into LocalDateTime through parseLocalTimeDate. convertMap serialises a bean
 * with snake_case names and writes each LocalDateTime as epoch millis at a fixed +08:00 offset.
 * printEnum renders enum constants as text.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;

public final class UltramanUtils {

    public static Map<String, Object> toSnakeMap(Map<String, Object> camelMap) {
        Map<String, Object> result = Maps.newHashMap();
        // Each key is renamed with NameUtils.cameName; if two keys rename to the same string, the
        // later one in iteration order wins.
        camelMap.forEach((key, value) -> {
            result.put(NameUtils.cameName(key), value);
        });
        return result;
    }

    /**
     * 转换JSON为对象.
     *
     * @param entities 实例
     * @param tClass   类对象
     * @param <T>      泛型
     * @return 泛型实例
     */
    public static <T> T convertObject(Map<String, Object> entities, Class<T> tClass) {
        // A null map gives null, not an empty bean.
        if (entities == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        Map<String, Field> fieldMap = cn.hutool.core.util.ReflectUtil.getFieldMap(tClass);
        entities.entrySet().forEach(entry -> {
            // Keys are matched to field names after their first letter is lowered, so "CreateTime"
            // matches the field createTime; an entry with no matching field is dropped.
            String key = NameUtils.firstLowerName(entry.getKey());
            Field field = fieldMap.get(key);
            if (field == null) {
                return;
            }
            Object value = parseLocalTimeDate(field, entry.getValue());
            obj.put(NameUtils.firstLowerName(key), value);
        });

        // fastjson builds the bean from the filtered JSON object, so only matched fields are set.
        return JSONObject.toJavaObject(obj, tClass);
    }


    public static Map<String, Object> convertMap(Object obj) {

        if (obj == null) {
            return null;
        }

        ValueFilter valueFilter = (o, s, source) -> {
            if (source == null) {
                return null;
            }
            if (source instanceof LocalDateTime) {
                // Uses a fixed +8 offset instead of the system zone, so the millis do not depend
                // on where the code runs.
                return ((LocalDateTime) source).toInstant(ZoneOffset.of("+8")).toEpochMilli();
            } else {
                return source;
            }
        };

        SerializeConfig config = new SerializeConfig();
        config.propertyNamingStrategy = PropertyNamingStrategy.SnakeCase;

        // Round-trips through a JSON string, so the result is a JSONObject with snake_case keys;
        // for example, the field createUserId becomes create_user_id.
        String jsonStr = JSON.toJSONString(obj, config, valueFilter);
        return JSON.parseObject(jsonStr);
    }

    private static Object parseLocalTimeDate(Field field, Object value) {
        Class<?> clazz = field.getType();
        // Only LocalDateTime fields are converted. A Long or a numeric String is passed to
        // BocpGenUtils.toLocalDateTime as an epoch number, a non-numeric String throws
        // NumberFormatException, and any other type, such as Integer, is returned unchanged.
        if (clazz == LocalDateTime.class) {
            if (value == null) {
                return null;
            } else if (value instanceof Long) {
                return BocpGenUtils.toLocalDateTime((Long) value);
            } else if (value instanceof LocalDateTime) {
                return value;
            } else if (value instanceof String) {
                return BocpGenUtils.toLocalDateTime(Long.parseLong((String) value));
            }
        }
        return value;
    }

    public static <E extends Enum<E>> String printEnum(Class<?> enumClass) {
        // Lists constants in declaration order, each rendered as code:desc and joined by
        // semicolons, so two constants give "1:open;2:closed"; Guava's Joiner throws if a code or
        // desc is null.
        return EnumUtils.getEnumList((Class<E>) enumClass).stream().map(p -> {
            return Joiner.on(":")
                    .join(CommonTools.getProperty(p, "code")
                            , CommonTools.getProperty(p, "desc"));
        }).collect(Collectors.joining(";"));
    }

    private UltramanUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
