// Stand-in for the integration gateway the services post through (xforce.janus: gatewayHost, httpUrl,
// postUrl): the action comes in the "action" header or as the path under /janus/. Verification and file
// conversion actions are worked here; every other action is kept, logged and acknowledged.
package stubs.outside;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Janus {

    private static final Logger log = LoggerFactory.getLogger(Janus.class);

    private final Verification verification;
    private final Tasks tasks;
    private final List<Map<String, Object>> kept = new CopyOnWriteArrayList<>();

    private final ObjectMapper mapper;

    public Janus(Verification verification, Tasks tasks, ObjectMapper mapper) {
        this.verification = verification;
        this.tasks = tasks;
        this.mapper = mapper;
    }

    /** The body is read whatever its content type says (some callers send none). */
    @SuppressWarnings("unchecked")
    @PostMapping({"/janus", "/janus/**"})
    public Map<String, Object> post(HttpServletRequest request, @RequestHeader HttpHeaders headers,
                                    @RequestBody(required = false) String body) throws IOException {
        Object json = body == null || body.isEmpty() ? null : mapper.readValue(body, Object.class);
        Map<String, Object> input = json instanceof Map ? (Map<String, Object>) json
                : json == null ? Collections.emptyMap() : Collections.singletonMap("items", json);
        String action = action(request, headers);
        switch (action) {
            case "invoice-verify":
            case "flight-verify":
            case "pdf-verify":
                return verification.send(input, false);
            case "ofd-verify":
                return verification.send(input, true);
            case "file-convert":
                Map<String, Object> task = new LinkedHashMap<>(input);
                task.put("file", input.get("sourceFileUrl"));
                return answer("1", "success", Map.of("taskId", tasks.take("pdf", task).get("taskId")));
            case "file-convert-result":
                return convertResult(headers.getFirst("taskId"));
            case "ofd-convert":
                Map<String, Object> done = tasks.work("ofd", input);
                return Tasks.DONE == (int) done.get("discernStatus")
                        ? answer("1", "success", Map.of("imageUrl", done.get("imageUrl")))
                        : answer("0", (String) done.get("message"), null);
            default:
                return keep(action, headers, input);
        }
    }

    @GetMapping({"/janus", "/janus/**"})
    public Map<String, Object> get(HttpServletRequest request, @RequestHeader HttpHeaders headers) {
        String action = action(request, headers);
        if (action.endsWith("verify-result")) {
            return verification.result(headers.getFirst("task-id"));
        }
        return keep(action, headers, Collections.emptyMap());
    }

    /** A conversion's page images once it is done; taskFlag false while it works. */
    private Map<String, Object> convertResult(String taskId) {
        Map<String, Object> task = taskId == null ? null : tasks.task(taskId);
        if (task == null || Tasks.FAILED == (int) task.get("discernStatus")) {
            return answer("0", task == null ? "no such task" : (String) task.get("message"), null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskFlag", Tasks.DONE == (int) task.get("discernStatus"));
        @SuppressWarnings("unchecked")
        List<String> images = (List<String>) task.getOrDefault("images", new ArrayList<>());
        result.put("items", images.stream().map(url -> Map.of("fileUrl", url)).collect(Collectors.toList()));
        return answer("1", "success", result);
    }

    private Map<String, Object> keep(String action, HttpHeaders headers, Map<String, Object> body) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", kept.size() + 1);
        message.put("action", action);
        message.put("tenant", headers.getFirst("tenant-id"));
        message.put("body", body);
        kept.add(message);
        log.info("gateway action {} kept as {}: {}", action, message.get("id"), body);
        return answer("1", "received", Map.of("id", message.get("id"), "action", action));
    }

    private static String action(HttpServletRequest request, HttpHeaders headers) {
        String action = headers.getFirst("action");
        if (action == null || action.isEmpty()) {
            action = request.getRequestURI().replaceFirst("^/janus/?", "");
        }
        return action;
    }
}
