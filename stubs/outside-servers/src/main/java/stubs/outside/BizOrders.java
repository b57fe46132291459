// Stand-in for the purchaser's business-order service and the tax service's invoice vouchers that the image
// service's compare scan reads (022 BizOrderClient.query, TaxwareService.vouchers). Business orders are the
// records of kind "bizOrders" (fields of BizOrderV2VO with its relatedInvoices, and the tenantCode they belong
// to); voucher images those of kind "invoiceVouchers" (invoiceCode, invoiceNo and the fields of VoucherResultDTO).
package stubs.outside;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class BizOrders {

    private final OutsideData data;

    public BizOrders(OutsideData data) {
        this.data = data;
    }

    /**
     * A batch query (BatchQueryDTO): the tenant's orders whose condition field is among the condition's values
     * (the "in" the image service sends) or equals its value, in the order of the sorts, one page of them.
     */
    @PostMapping("/api/purchase/{tenantCode}/bizorder/v1/bizorders/action/query")
    public Map<String, Object> query(@PathVariable String tenantCode, @RequestBody Map<String, Object> query) {
        List<Map<String, Object>> found = data.find("bizOrders", Map.of("tenantCode", tenantCode)).stream()
                .filter(order -> list(query.get("conditions")).stream().allMatch(c -> holds(order, c)))
                .collect(Collectors.toList());
        Comparator<Map<String, Object>> sorted = (a, b) -> 0;
        for (Map<String, Object> sort : list(query.get("sorts"))) {
            Comparator<Map<String, Object>> by = Comparator.comparing(order -> String.valueOf(order.get(sort.get("field"))));
            sorted = sorted.thenComparing("desc".equalsIgnoreCase(String.valueOf(sort.get("order"))) ? by.reversed() : by);
        }
        found.sort(sorted);
        Map<?, ?> page = query.get("page") instanceof Map ? (Map<?, ?>) query.get("page") : Map.of();
        int pageNo = page.get("pageNo") == null ? 1 : ((Number) page.get("pageNo")).intValue();
        int pageSize = page.get("pageSize") == null ? found.size() : ((Number) page.get("pageSize")).intValue();
        return answer("1", "success", Map.of("data", OutsideData.page(found, pageNo, pageSize)));
    }

    /** The voucher image of an invoice by code and number (and page type where the records give one). */
    @PostMapping("/api/tg/r/{tenantCode}/taxware/v2/output/invoice/vouchers")
    public Map<String, Object> vouchers(@PathVariable String tenantCode, @RequestBody Map<String, Object> request) {
        Map<String, Object> conditions = new HashMap<>(request);
        conditions.put("tenantCode", tenantCode);
        List<Map<String, Object>> found = data.find("invoiceVouchers", conditions);
        return found.isEmpty() ? answer("0", "voucher not found", null) : answer("1", "success", found.get(0));
    }

    private static boolean holds(Map<String, Object> order, Map<String, Object> condition) {
        Object values = condition.get("values");
        Collection<?> allowed = values instanceof Collection ? (Collection<?>) values : List.of(String.valueOf(condition.get("value")));
        Object field = order.get(String.valueOf(condition.get("field")));
        return allowed.stream().anyMatch(v -> String.valueOf(v).equals(String.valueOf(field)));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof Collection ? new ArrayList<>((Collection<Map<String, Object>>) value) : new ArrayList<>();
    }
}
