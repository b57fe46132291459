// Stand-in for the tordenor web library (not served): only what the folders call.
package io.tordenor.web.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public final class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static String toJson(Object value) {
        return write(value, null);
    }

    /** JSON of the properties in the given Jackson view (and those with no view). */
    public static String toJson(Object value, Class<?> view) {
        return write(value, view);
    }

    private static String write(Object value, Class<?> view) {
        try {
            return view == null ? MAPPER.writeValueAsString(value) : MAPPER.writerWithView(view).writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
