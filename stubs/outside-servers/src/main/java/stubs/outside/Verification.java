// Stand-in for the invoice verification server (sent through the PaaS verify URLs or the integration
// gateway): a request is taken as a task, answered at once with its task id, and its result is built from
// the request: verified when the invoice (or e-ticket) number and date are there, else refused as malformed.
package stubs.outside;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Verification {

    private static final Logger log = LoggerFactory.getLogger(Verification.class);

    static final String ACCEPTED = "TXWRVC0001", MALFORMED = "TXWRVC5000", NO_TASK = "TXWRVC0400";

    private final Map<String, Map<String, Object>> requests = new ConcurrentHashMap<>();

    @PostMapping("/paas/{tenantId}/verify")
    public Map<String, Object> send(@PathVariable String tenantId, @RequestBody Map<String, Object> request) {
        return send(request, false);
    }

    @GetMapping("/paas/{tenantId}/verify/{taskId}")
    public Map<String, Object> result(@PathVariable String tenantId, @PathVariable String taskId) {
        return result(taskId);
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

    public Map<String, Object> result(String taskId) {
        Map<String, Object> request = taskId == null ? null : requests.get(taskId);
        if (request == null) {
            return answer(NO_TASK, "不存在相应的任务号,请检查后再试", null);
        }
        boolean flight = present(request, "eticketNo");
        boolean complete = flight || present(request, "invoiceNo") && present(request, "paperDrewDate");
        Map<String, Object> result = new LinkedHashMap<>(request);
        result.put("taskId", taskId);
        Map<String, Object> answer = complete ? answer(ACCEPTED, "查验成功", result) : answer(MALFORMED, "查验请求参数格式不合法", result);
        answer.put("taskId", taskId);
        return answer;
    }

    private static boolean present(Map<String, Object> request, String field) {
        return request.get(field) != null && !String.valueOf(request.get(field)).isEmpty();
    }
}
