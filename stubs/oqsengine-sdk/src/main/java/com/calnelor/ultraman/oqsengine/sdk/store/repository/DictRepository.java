/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.store.repository;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** The dictionaries (enums) of this application, by id and by code. */
public class DictRepository {

    private final Map<String, List<DictItem>> byId = new ConcurrentHashMap<>();
    private final Map<String, List<DictItem>> byCode = new ConcurrentHashMap<>();

    public void save(String id, String code, List<DictItem> items) {
        byId.put(id, new ArrayList<>(items));
        byCode.put(code, new ArrayList<>(items));
    }

    private static List<DictItem> filter(List<DictItem> items, String enumCode) {
        return items.stream().filter(i -> enumCode == null || enumCode.equals(i.getValue())).collect(Collectors.toList());
    }

    /** The items of the dictionary with this id (all, or the one whose value is enumCode). */
    public List<DictItem> findById(String id, String enumCode) {
        return filter(byId.getOrDefault(id, byCode.getOrDefault(id, Collections.emptyList())), enumCode);
    }

    public List<DictItem> findByCode(String code, String enumCode) {
        return filter(byCode.getOrDefault(code, Collections.emptyList()), enumCode);
    }
}
