/*
 * Converts objects to JSON text and back through one static Jackson mapper. Each method first
 * checks for null or empty input, then runs the mapper inside a vavr Try. Any failure is logged
 * and gives null or an immutable empty collection instead of an exception, so callers must check
 * results rather than catch errors.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.vavr.control.Either;
import io.vavr.control.Try;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared, statically configured Jackson mapper. Unknown properties are ignored, floats read as
 * BigDecimal and integers as Long, BigDecimal is written without exponent notation and
 * java.time values as ISO text.
 */
public final class JsonUtils {
    private static final Logger log = LoggerFactory.getLogger(JsonUtils.class);
    /**
     * ObjectMapper can be shared across threads once it is configured, and nothing here changes it
     * after this initializer.
     */
    private static ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false)
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
            .configure(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, false)
            .configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true)
            .registerModule(new JavaTimeModule())
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    /**
     * Throwing inside the private constructor also blocks creating an instance through reflection.
     */
    private JsonUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 对象转成json
     */
    public static <T> String toJsonString(T obj) {

        // Null input gives null. A String is returned unchanged rather than serialized, so "abc"
        // comes back as abc, not as the quoted JSON "\"abc\"". Any other value passes through
        // handleType first, and a failure is logged at error level and gives null.
        if (obj == null) {
            return null;
        }

        return Try.of(() ->
                        obj instanceof String ? (String) obj : objectMapper.writeValueAsString(handleType(obj))
                )
                .onFailure(e -> log.error("obj To json is error", e))
                .getOrNull();

    }

    /**
     * Either 类型不支持直接序列化，取值内容
     */
    private static Object handleType(Object obj) {
        // Serializes the value held inside an Either: Right(5) becomes "5" and Left("bad") becomes
        // "\"bad\"", so the text alone does not show which side it came from.
        if (obj instanceof Either) {
            Either<?, ?> either = (Either<?, ?>) obj;
            return either.isRight() ? either.get() : either.getLeft();
        }
        return obj;
    }

    /**
     * For String.class the input is returned as it is, without parsing. A parse failure is logged
     * at warn level, unlike the error level the other methods use, and gives null.
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        if (StringUtils.isEmpty(json) || clazz == null) {
            return null;
        }
        return Try.of(() -> clazz.equals(String.class) ? (T) json : objectMapper.readValue(json, clazz))
                .onFailure(e -> log.warn("json To obj is error", e))
                .getOrNull();
    }

    /**
     * Building the Map<K,V> type lets Jackson convert keys and values to the requested classes.
     * With Object values, whole numbers come back as Long and decimals as BigDecimal, following
     * the mapper's settings. Empty input or a failure gives an immutable empty map.
     */
    public static <K, V> Map<K, V> toMap(String json, Class<K> keyClazz, Class<V> valueClazz) {
        if (StringUtils.isEmpty(json) || keyClazz == null || valueClazz == null) {
            return Collections.emptyMap();
        }
        Try<Map<K, V>> of = Try.of(() ->
                (Map<K, V>) objectMapper.readValue(json,
                        objectMapper.getTypeFactory().constructParametricType(Map.class,
                                keyClazz, valueClazz)));
        return of
                .getOrElseGet(e -> {
                    log.error("json To map is error", e);
                    return Collections.emptyMap();
                });

    }


    /**
     * Uses isNotBlank, so whitespace-only text such as " " counts as empty here, while the methods
     * above only reject null or "". Blank input or a failure gives an immutable empty list.
     */
    public static <T> List<T> parseArray(String json, Class<T> clazz) {
        if (StringUtils.isNotBlank(json) && clazz != null) {
            final Try<List<T>> of = Try.of(() -> (List<T>) objectMapper.readValue(json,
                            objectMapper.getTypeFactory().constructParametricType(List.class, clazz)
                    )
            );

            return of.getOrElseGet(e -> {
                log.error("json To obj is error", e);
                return Collections.emptyList();
            });
        }
        log.warn("json To obj ,json is blank");
        return Collections.emptyList();
    }


}
