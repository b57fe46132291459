/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.store.repository;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.calnelor.ultraman.oqsengine.sdk.store.IdGenerator;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The entity classes of this application. Classes are registered with {@link #save}; a code that was
 * never registered gets a class of its own on first use, whose fields grow as values are written, and
 * whose name and parent class are those {@link #declare}d for the code.
 */
public class MetadataRepository {

    private final Map<String, IEntityClass> byCode = new ConcurrentHashMap<>();
    private final Map<Long, IEntityClass> byId = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pages = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    private final Map<String, String> parents = new ConcurrentHashMap<>();
    private final CurrentApp currentApp;

    public MetadataRepository(String appCode) {
        this.currentApp = new CurrentApp(appCode);
    }

    public IEntityClass save(IEntityClass entityClass) {
        byCode.put(entityClass.code(), entityClass);
        byId.put(entityClass.id(), entityClass);
        return entityClass;
    }

    /** Gives the class of this code a name and (parent not null) a parent class; before its first use. */
    public void declare(String code, String name, String parent) {
        if (name != null) {
            names.put(code, name);
        }
        if (parent != null) {
            parents.put(code, parent);
        }
    }

    public IEntityClass loadByCode(String code) {
        IEntityClass found = byCode.get(code);
        if (found == null) {
            IEntityClass parent = parents.containsKey(code) ? loadByCode(parents.get(code)) : null;
            found = byCode.computeIfAbsent(code, k -> new EntityClass(IdGenerator.next(), k, names.get(k), parent, null));
        }
        byId.putIfAbsent(found.id(), found);
        return found;
    }

    /** The class by its id, or by its code. */
    public Optional<IEntityClass> load(String id) {
        try {
            return Optional.ofNullable(byId.get(Long.parseLong(id)));
        } catch (NumberFormatException e) {
            return Optional.of(loadByCode(id));
        }
    }

    public List<IEntityClass> all() {
        return new ArrayList<>(byId.values());
    }

    public SimpleBoItem findOneById(String boId) {
        return load(boId).map(c -> new SimpleBoItem(String.valueOf(c.id()), c.code(), c.name())).orElse(null);
    }

    public CurrentApp getCurrentApp() {
        return currentApp;
    }

    /** Shows the entity classes of these codes on a page. */
    public void savePage(String pageCode, List<String> codes) {
        pages.put(pageCode, new ArrayList<>(codes));
    }

    public List<UltPageBoItem> findPageBos(String pageCode) {
        return pages.getOrDefault(pageCode, new ArrayList<>()).stream().map(this::loadByCode).map(c -> {
            UltPageBoItem item = new UltPageBoItem();
            item.setBoCode(c.code());
            item.setBoName(c.name());
            return item;
        }).collect(Collectors.toList());
    }
}
