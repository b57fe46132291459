// Stand-in for the stores of the outside servers (tenant user centre, org service, rule engine, partner
// look-ups): the records of the data file shipped with this program, plus the records posted to it.
package stubs.outside;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Records by kind (users, roles, orgs, companies, tenants, rules, suppliers, salesbills, taxInvoices, blacklist,
 * sensitiveWords, companyNameHistories), each a JSON object with the field names the callers read.
 */
@RestController
public class OutsideData {

    private final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<>();

    public OutsideData(ObjectMapper mapper, @Value("${outside.data:classpath:outside-data.json}") Resource file) throws IOException {
        try (InputStream in = file.getInputStream()) {
            Map<String, List<Map<String, Object>>> loaded = mapper.readValue(in, new TypeReference<Map<String, List<Map<String, Object>>>>() {
            });
            loaded.forEach((kind, list) -> records.put(kind, new CopyOnWriteArrayList<>(list)));
        }
    }

    /** Adds records of a kind; they are found as those of the data file are. */
    @PostMapping("/data/{kind}")
    public Map<String, Object> post(@PathVariable String kind, @RequestBody List<Map<String, Object>> added) {
        records.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).addAll(added);
        return OutsideServersApplication.answer("1", "added", added.size());
    }

    public List<Map<String, Object>> all(String kind) {
        return records.getOrDefault(kind, new ArrayList<>());
    }

    /**
     * The records of a kind that hold every condition: a field of that name equal to the value, or a
     * list field of that name (or the name plus "s") that contains it. A name that no record of the
     * kind has is no condition; blank values are none either.
     */
    public List<Map<String, Object>> find(String kind, Map<String, ?> conditions) {
        List<Map<String, Object>> all = all(kind);
        Map<String, String> known = new LinkedHashMap<>();
        conditions.forEach((name, value) -> {
            String text = value == null ? "" : String.valueOf(value);
            if (!text.isEmpty() && all.stream().anyMatch(r -> r.containsKey(name) || r.containsKey(name + "s"))) {
                known.put(name, text);
            }
        });
        return all.stream().filter(r -> known.entrySet().stream().allMatch(c -> holds(r, c.getKey(), c.getValue())))
                .collect(Collectors.toList());
    }

    public Map<String, Object> first(String kind, String field, Object value) {
        return all(kind).stream().filter(r -> holds(r, field, String.valueOf(value))).findFirst().orElse(null);
    }

    static boolean holds(Map<String, Object> record, String name, String value) {
        Object field = record.containsKey(name) ? record.get(name) : record.get(name + "s");
        if (field instanceof Collection) {
            return ((Collection<?>) field).stream().anyMatch(v -> Objects.equals(String.valueOf(v), value));
        }
        return field != null && String.valueOf(field).equals(value);
    }

    /** One page of a list, pages counted from 1 (0 is the first page too). */
    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(page - 1, 0) * size;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }
}
