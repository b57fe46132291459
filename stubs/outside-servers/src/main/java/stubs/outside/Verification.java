// Stand-in for the invoice verification server (sent through the integration gateway's verify actions): a
// request is taken as a task, answered at once with its task id, and its result is looked up in the invoices
// the tax office knows (kind taxInvoices of the data file, more through POST /data/taxInvoices): an invoice of
// that number (and code, where given) whose other given fields match is verified with its stored data; one
// that is not there is not found, one whose fields differ a mismatch; without number and date it is malformed.
package stubs.outside;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.outside.OutsideServersApplication.answer;

@Component
public class Verification {

    private static final Logger log = LoggerFactory.getLogger(Verification.class);

    static final String ACCEPTED = "TXWRVC0001", MALFORMED = "TXWRVC5000", NO_TASK = "TXWRVC0400",
            NOT_FOUND = "TXWRVC5001", MISMATCH = "TXWRVC5002";

    /** The request fields compared with the stored invoice's, besides its number and code. */
    private static final List<String> COMPARED = List.of("paperDrewDate", "amount", "amountWithTax", "checkCode", "sellerTaxNo");

    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");

    private final Map<String, Map<String, Object>> requests = new ConcurrentHashMap<>();
    private final OutsideData data;

    public Verification(OutsideData data) {
        this.data = data;
    }

    /** Takes a request; the task id comes as the result, or as result.taskId for an OFD verification. */
    public Map<String, Object> send(Map<String, Object> request, boolean ofd) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        requests.put(taskId, request);
        log.info("verification {} taken: {}", taskId, request);
        Map<String, Object> nested = new LinkedHashMap<>();
        nested.put("taskId", taskId);
        return answer(ACCEPTED, "验真请求已受理", ofd ? nested : taskId);
    }

    /** The stored invoice is an object holding invoiceMain (its fields) and invoiceDetails (its lines). */
    public Map<String, Object> result(String taskId) {
        Map<String, Object> request = taskId == null ? null : requests.get(taskId);
        if (request == null) {
            return answer(NO_TASK, "不存在相应的任务号,请检查后再试", null);
        }
        Map<String, Object> invoice = data.all("taxInvoices").stream()
                .filter(stored -> matches("invoiceNo", main(stored), request) && matches("invoiceCode", main(stored), request))
                .findFirst().orElse(null);
        Map<String, Object> answer;
        if (blank(request.get("invoiceNo")) || blank(request.get("paperDrewDate"))) {
            answer = answer(MALFORMED, "查验请求参数格式不合法", null);
        } else if (invoice == null) {
            answer = answer(NOT_FOUND, "查无此票", null);
        } else if (!COMPARED.stream().allMatch(field -> matches(field, main(invoice), request))) {
            answer = answer(MISMATCH, "国税验真四要素不一致，请核对发票影像信息", null);
        } else {
            Map<String, Object> result = new LinkedHashMap<>(invoice);
            result.put("taskId", taskId);
            answer = answer(ACCEPTED, "查验成功", result);
        }
        answer.put("taskId", taskId);
        log.info("verification {} answered {}", taskId, answer.get("code"));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> main(Map<String, Object> invoice) {
        return (Map<String, Object>) invoice.getOrDefault("invoiceMain", Map.of());
    }

    /**
     * A field the request leaves out matches; the amount is the one without tax, amounts match as numbers, a
     * check code by its last digits (the request may carry only the last six) and a date given in epoch
     * milliseconds (as a ticket keeps it) by its day in China.
     */
    private static boolean matches(String field, Map<String, Object> stored, Map<String, Object> request) {
        String given = request.get(field) == null ? "" : String.valueOf(request.get(field));
        String kept = String.valueOf(stored.get("amount".equals(field) ? "amountWithoutTax" : field));
        try {
            if (given.isEmpty() || "checkCode".equals(field)) {
                return kept.endsWith(given);
            }
            if ("paperDrewDate".equals(field) && given.length() > 8) {
                given = DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(Long.parseLong(given)).atZone(CHINA).toLocalDate());
            }
            return field.startsWith("amount") ? new BigDecimal(kept).compareTo(new BigDecimal(given)) == 0 : kept.equals(given);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean blank(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
