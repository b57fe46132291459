// Stand-in for the special-invoice store (the gateway's phoenix-kylie-service): the details of special-industry
// invoices (kind specialInvoices: source, invoiceId, specialInvoiceFlag, specialAdditionContent ...), kept as
// they are upserted or posted to /data/specialInvoices, answered by source and id, removed by a list of ids.
package stubs.outside;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.Map;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
@RequestMapping("/api/global/phoenix-kylie-service/api/v1/invoice")
public class SpecialInvoices {

    private static final String KIND = "specialInvoices";

    private final OutsideData data;

    public SpecialInvoices(OutsideData data) {
        this.data = data;
    }

    /** Keeps an invoice's details, in place of those kept before for its source and id. */
    @PostMapping("/upsert/")
    public Map<String, Object> upsert(@RequestBody Map<String, Object> invoice) {
        if (blank(invoice.get("invoiceId")) || blank(invoice.get("source"))) {
            return answer("-1", "invoiceId和source不能为空", false);
        }
        remove(String.valueOf(invoice.get("source")), List.of(String.valueOf(invoice.get("invoiceId"))));
        data.post(KIND, List.of(invoice));
        return answer("1", "success", true);
    }

    /** The invoice of a source and id; none is a null result. */
    @GetMapping
    public Map<String, Object> search(@RequestParam String source, @RequestParam String id) {
        return answer("1", "success", data.all(KIND).stream()
                .filter(r -> OutsideData.holds(r, "source", source) && OutsideData.holds(r, "invoiceId", id))
                .findFirst().orElse(null));
    }

    /** Removes the invoices of a source by id: {source, ids}; answers how many went. */
    @DeleteMapping("/list")
    public Map<String, Object> removeList(@RequestBody Map<String, Object> request) {
        Object ids = request.get("ids");
        if (blank(request.get("source")) || !(ids instanceof List)) {
            return answer("-1", "source和ids不能为空", 0);
        }
        return answer("1", "success", remove(String.valueOf(request.get("source")), (List<?>) ids));
    }

    private int remove(String source, List<?> ids) {
        List<Map<String, Object>> all = data.all(KIND);
        int before = all.size();
        all.removeIf(r -> OutsideData.holds(r, "source", source) && ids.stream().anyMatch(id -> OutsideData.holds(r, "invoiceId", String.valueOf(id))));
        return before - all.size();
    }

    private static boolean blank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }
}
