/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.store;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.IEntityClassReader;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.control.Either;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps the entities in process: one map of rows per entity class. A row holds its values as strings
 * (dates as epoch milliseconds) under the field codes, a related entity's id under "relation.id".
 * A class sees its own rows and those of its child classes.
 */
public class MemoryStore {

    private final MetadataRepository metadata;
    private final Map<Long, Map<Long, Map<String, String>>> rows = new ConcurrentHashMap<>();
    private final ThreadLocal<Deque<Runnable>> undo = new ThreadLocal<>();
    private final Map<String, Map<String, Object>> defaults = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> numbers = new ConcurrentHashMap<>();
    private final AtomicLong serial = new AtomicLong();

    public MemoryStore(MetadataRepository metadata) {
        this.metadata = metadata;
    }

    public MetadataRepository metadata() {
        return metadata;
    }

    private Map<Long, Map<String, String>> table(IEntityClass entityClass) {
        return rows.computeIfAbsent(entityClass.id(), k -> new ConcurrentHashMap<>());
    }

    private void onUndo(Runnable action) {
        if (undo.get() != null) {
            undo.get().push(action);
        }
    }

    public static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return String.valueOf(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        if (value instanceof LocalDate) {
            return text(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(MemoryStore::text).collect(Collectors.joining(","));
        }
        return String.valueOf(value);
    }

    /** Field codes are lower snake case; a body may name a field in camel or Pascal case (tenantId, TenantId). */
    private static String code(String key) {
        return key.contains(".") ? key : key.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private void write(IEntityClass entityClass, Map<String, String> row, Map<String, Object> body) {
        body.forEach((key, v) -> {
            String k = code(key);
            if ("id".equals(k)) {
                return;
            }
            if (v == null || v instanceof EmptyValue) {
                row.remove(k);
                return;
            }
            if (!k.contains(".") && !entityClass.field(k).isPresent()) {
                entityClass.fields().add(new EntityField(IdGenerator.next(), k, FieldType.of(v)));
            }
            row.put(k, text(v));
        });
    }

    /**
     * The system fields the engine fills from the request's user, for a body that lacks them: the tenant and the
     * time and user of the create_ or update_ prefix.
     */
    private static Map<String, Object> systemFields(String prefix) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(prefix + "time", System.currentTimeMillis());
        IAuthorizedUser<?, ?> user = UserInfoHolder.get();
        if (user != null) {
            fields.put("tenant_id", user.getTenantId());
            fields.put("tenant_code", user.getTenantCode());
            fields.put(prefix + "user_id", user.getId());
            fields.put(prefix + "user_name", user.getUserName());
        }
        fields.values().removeIf(Objects::isNull);
        return fields;
    }

    /** Stores a new row; a given positive id is kept, else (none, blank, 0) a new one is drawn. */
    public long create(IEntityClass entityClass, Map<String, Object> body) {
        String given = String.valueOf(body.get("id"));
        long id = given.matches("[1-9][0-9]*") ? Long.parseLong(given) : IdGenerator.next();
        Map<String, String> row = new ConcurrentHashMap<>();
        row.put("id", String.valueOf(id));
        Map<String, Object> values = new LinkedHashMap<>(defaults.getOrDefault(entityClass.code(), Collections.emptyMap()));
        numbers.getOrDefault(entityClass.code(), Collections.emptyMap())
                .forEach((field, prefix) -> values.put(field, String.format("%s%06d", prefix, serial.incrementAndGet())));
        values.putAll(systemFields("create_"));
        values.putAll(systemFields("update_"));
        values.putAll(body);
        write(entityClass, row, values);
        table(entityClass).put(id, row);
        onUndo(() -> table(entityClass).remove(id));
        return id;
    }

    /**
     * Takes the data a service ships, JSON: "classes" {code: {"name", "parent", "defaults" {field: value
     * a new row gets unless given}, "numbers" {field: prefix of the serial number a new row gets}}} (the
     * parent's rows include the class's), "pages" {page code: [class codes shown on it]}, "entities" {code: [rows]};
     * a row's object or list value is kept as its JSON text. Before the rows, every class named there is made
     * and the classes learn their fields from the service's generated code (see GeneratedMetadata).
     */
    @SuppressWarnings("unchecked")
    public void load(InputStream in) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Map<String, Object>> data = mapper.readValue(in, Map.class);
        data.getOrDefault("classes", Collections.emptyMap()).forEach((code, c) -> {
            Map<String, Object> entityClass = (Map<String, Object>) c;
            metadata.declare(code, (String) entityClass.get("name"), (String) entityClass.get("parent"));
            Optional.ofNullable((Map<String, Object>) entityClass.get("defaults")).ifPresent(d -> defaults.put(code, d));
            Optional.ofNullable((Map<String, String>) entityClass.get("numbers")).ifPresent(n -> numbers.put(code, n));
        });
        data.getOrDefault("classes", Collections.emptyMap()).keySet().forEach(metadata::loadByCode);
        GeneratedMetadata.learn(metadata);
        data.getOrDefault("pages", Collections.emptyMap()).forEach((page, codes) -> metadata.savePage(page, (List<String>) codes));
        for (Map.Entry<String, Object> rows : data.getOrDefault("entities", Collections.emptyMap()).entrySet()) {
            for (Map<String, Object> row : (List<Map<String, Object>>) rows.getValue()) {
                Map<String, Object> body = new LinkedHashMap<>();
                for (Map.Entry<String, Object> v : row.entrySet()) {
                    body.put(v.getKey(), v.getValue() instanceof Map || v.getValue() instanceof List
                            ? mapper.writeValueAsString(v.getValue()) : v.getValue());
                }
                create(metadata.loadByCode(rows.getKey()), body);
            }
        }
    }

    /** Classes whose rows the class sees: itself and its descendants. */
    private Stream<IEntityClass> family(IEntityClass entityClass) {
        return Stream.concat(Stream.of(entityClass), entityClass.childEntityClasses().stream().flatMap(this::family));
    }

    private Optional<IEntityClass> owner(IEntityClass entityClass, long id) {
        return family(entityClass).filter(c -> table(c).containsKey(id)).findFirst();
    }

    /** Changes the given values (replace: the row then holds only them). Returns the rows changed. */
    public int update(IEntityClass entityClass, long id, Map<String, Object> body, boolean replace) {
        Optional<IEntityClass> owner = owner(entityClass, id);
        if (!owner.isPresent()) {
            return 0;
        }
        Map<String, String> row = table(owner.get()).get(id);
        Map<String, String> before = new LinkedHashMap<>(row);
        if (replace) {
            row.keySet().removeIf(k -> !"id".equals(k));
        }
        Map<String, Object> values = systemFields("update_");
        values.putAll(body);
        write(owner.get(), row, values);
        onUndo(() -> {
            row.clear();
            row.putAll(before);
        });
        return 1;
    }

    public int delete(IEntityClass entityClass, long id) {
        Optional<IEntityClass> owner = owner(entityClass, id);
        if (!owner.isPresent()) {
            return 0;
        }
        Map<String, String> row = table(owner.get()).remove(id);
        onUndo(() -> table(owner.get()).put(id, row));
        return 1;
    }

    public Optional<Record> findOne(IEntityClass entityClass, long id) {
        return owner(entityClass, id).map(c -> record(c, table(c).get(id)));
    }

    private Record record(IEntityClass entityClass, Map<String, String> row) {
        return new Record(Long.valueOf(row.get("id")), entityClass.id(), new LinkedHashMap<>(row));
    }

    /** A row's value by key; "relation.field" is read from the related row. */
    private Function<String, String> reader(IEntityClass entityClass, Map<String, String> row) {
        return key -> {
            int dot = key.indexOf('.');
            if (row.containsKey(key) || dot < 0) {
                return row.get(key);
            }
            String relation = key.substring(0, dot);
            String relatedId = row.get(relation + ".id");
            IEntityClass related = new IEntityClassReader(entityClass).getRelatedEntityClass(relation);
            if (relatedId == null) {
                return null;
            }
            IEntityClass relatedClass = related != null ? related : metadata.loadByCode(relation);
            return findOne(relatedClass, Long.parseLong(relatedId))
                    .flatMap(r -> r.get(key.substring(dot + 1))).map(Object::toString).orElse(null);
        };
    }

    /**
     * Rows of the class that hold for the condition, sorted, one page of them (pageNo from 1; no
     * pageSize: every row), each with the given keys (none: every value of the row).
     */
    public DataCollection<Record> query(IEntityClass entityClass, Collection<Long> ids,
                                        Predicate<Function<String, String>> condition,
                                        Comparator<Function<String, String>> sort, Integer pageNo, Integer pageSize,
                                        Collection<String> keys) {
        List<Map.Entry<IEntityClass, Function<String, String>>> found = family(entityClass)
                .flatMap(c -> table(c).values().stream()
                        .filter(row -> ids == null || ids.contains(Long.valueOf(row.get("id"))))
                        .map(row -> new java.util.AbstractMap.SimpleEntry<>(c, reader(c, row))))
                .filter(e -> condition == null || condition.test(e.getValue()))
                .collect(Collectors.toList());
        if (sort != null) {
            found.sort((a, b) -> sort.compare(a.getValue(), b.getValue()));
        }
        Stream<Map.Entry<IEntityClass, Function<String, String>>> page = found.stream();
        if (pageSize != null && pageSize > 0) {
            int no = pageNo == null || pageNo < 1 ? 1 : pageNo;
            page = page.skip((long) (no - 1) * pageSize).limit(pageSize);
        }
        List<Record> result = page.map(e -> {
            Map<String, String> row = table(e.getKey()).get(Long.valueOf(e.getValue().apply("id")));
            Map<String, Object> values = new LinkedHashMap<>(row);
            if (keys != null) {
                keys.stream().filter(k -> k.contains(".")).forEach(k -> values.put(k, e.getValue().apply(k)));
            }
            return new Record(Long.valueOf(row.get("id")), e.getKey().id(), values);
        }).collect(Collectors.toList());
        return new DataCollection<>(found.size(), result);
    }

    /** Work that may throw anything. */
    public interface Work<T> {
        T run() throws Throwable;
    }

    /** Runs the work; when it throws, every change it made in this thread is undone and the throw goes on. */
    public <T> T inTransaction(Work<T> work) throws Throwable {
        if (undo.get() != null) {
            return work.run();
        }
        undo.set(new ArrayDeque<>());
        try {
            return work.run();
        } catch (Throwable e) {
            new ArrayList<>(undo.get()).forEach(Runnable::run);
            throw e;
        } finally {
            undo.remove();
        }
    }

    /** Runs the work; when it fails, every change it made in this thread is undone. */
    public <T> Either<String, T> transactional(Callable<T> work) {
        try {
            return Either.right(inTransaction(work::call));
        } catch (Throwable e) {
            return Either.left(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
