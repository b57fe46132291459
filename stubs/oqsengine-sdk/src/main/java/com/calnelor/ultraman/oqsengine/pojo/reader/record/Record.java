/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.reader.record;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** One row read from the store: its id, the id of its entity class and its values by field code. */
public class Record {

    private final Long id;
    private final Long typeId;
    private final Map<String, Object> values;

    public Record(Long id, Long typeId, Map<String, Object> values) {
        this.id = id;
        this.typeId = typeId;
        this.values = values;
    }

    public Long getId() {
        return id;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Optional<Object> get(String key) {
        return Optional.ofNullable(values.get(key));
    }

    /** The values of the given keys (every value when keys is null or empty), always with "id". */
    public Map<String, Object> toMap(Set<String> keys) {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            if (keys == null || keys.isEmpty() || keys.contains(k) || "id".equals(k)) {
                map.put(k, v);
            }
        });
        return map;
    }
}
