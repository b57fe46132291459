// Stand-in for the document servers the services hand tasks to (OCR recognition, PDF/OFD/file transform to
// page images, invoice verification): a task is taken, worked here on its own input and its result kept;
// where the caller gave a callbackUrl the result is posted to it, and it can be fetched by task id.
package stubs.outside;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Tasks {

    private static final Logger log = LoggerFactory.getLogger(Tasks.class);

    /** discernStatus of a task: still working, done, failed. */
    static final int WORKING = 0, DONE = 1, FAILED = 2;

    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final PageImages pageImages;
    private final RestTemplate restTemplate;

    /** Time a callback waits, so that the caller has kept the task id it was given. */
    @Value("${outside.callback-delay-millis:1000}")
    private long callbackDelay;

    public Tasks(PageImages pageImages, RestTemplate restTemplate) {
        this.pageImages = pageImages;
        this.restTemplate = restTemplate;
    }

    // ---- OCR and transform (the gateway's cognition and document-process paths, PaaS URLs) ----

    /** Recognition of an image or PDF: the result carries the page count and, for a PDF, its text. */
    @PostMapping({"/api/{tenantId}/cognition/v1/tasks/invoice-general-pro", "/api/{tenantId}/cognition/v1/tasks/invoice/multiple-regions-pro"})
    public Map<String, Object> ocr(@PathVariable String tenantId, @RequestBody Map<String, Object> request) {
        return answer("1", "success", taskId(take("ocr", request)));
    }

    @PostMapping("/api/{tenantId}/document-process/v1/pdf-tranform-multiple-async")
    public Map<String, Object> pdfTransform(@PathVariable String tenantId, @RequestBody Map<String, Object> request) {
        return answer(1, "success", taskId(take("pdf", request)));
    }

    @PostMapping("/api/{tenantId}/document-process/v1/ofd-tranform-async")
    public Map<String, Object> ofdTransform(@PathVariable String tenantId, @RequestBody Map<String, Object> request) {
        return answer(1, "success", taskId(take("ofd", request)));
    }

    /** Word, Excel or PowerPoint to images; PDFs are turned into page images, other files fail the task. */
    @PostMapping("/api/{tenantId}/document-process/v1/file-tranform-async")
    public Map<String, Object> fileTransform(@PathVariable String tenantId, @RequestBody Map<String, Object> request) {
        return answer(1, "success", taskId(take("pdf", request)));
    }

    /** Results of tasks: batch is a task id or a JSON list of them. */
    @GetMapping("/api/{tenantId}/cognition/v1/tasks")
    public Map<String, Object> results(@PathVariable String tenantId, @RequestParam String batch) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (String id : batch.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (tasks.containsKey(id)) {
                found.add(tasks.get(id));
            }
        }
        return answer("1", "success", found);
    }

    public Map<String, Object> task(String taskId) {
        return tasks.get(taskId);
    }

    /** Keeps a task, works it in the background and posts its result to its callbackUrl, if any. */
    public Map<String, Object> take(String kind, Map<String, Object> request) {
        Map<String, Object> task = start(kind, request);
        workers.submit(() -> {
            finish(task);
            Object callbackUrl = request.get("callbackUrl");
            if (callbackUrl != null && !String.valueOf(callbackUrl).isEmpty()) {
                try {
                    Thread.sleep(callbackDelay);
                    String answer = restTemplate.postForObject(String.valueOf(callbackUrl), task, String.class);
                    log.info("task {} result posted to {}: {}", task.get("taskId"), callbackUrl, answer);
                } catch (Exception e) {
                    log.warn("task {} result could not be posted to {}: {}", task.get("taskId"), callbackUrl, e.getMessage());
                }
            }
        });
        return task;
    }

    /** Works a task at once. */
    public Map<String, Object> work(String kind, Map<String, Object> request) {
        Map<String, Object> task = start(kind, request);
        finish(task);
        return task;
    }

    private Map<String, Object> start(String kind, Map<String, Object> request) {
        Map<String, Object> task = new ConcurrentHashMap<>(request);
        task.remove("callbackUrl");
        task.remove("ofdEncode");
        task.put("taskId", UUID.randomUUID().toString().replace("-", ""));
        task.put("kind", kind);
        task.put("discernStatus", WORKING);
        // Files made for the task are handed out at the address the caller reached this program at.
        task.put("server", ServletUriComponentsBuilder.fromCurrentContextPath().toUriString());
        tasks.put((String) task.get("taskId"), task);
        log.info("{} task {} taken: {}", kind, task.get("taskId"), task);
        Object encoded = request.get("ofdEncode");
        if (encoded != null) {
            task.put("bytes", Base64.getDecoder().decode(String.valueOf(encoded)));
        }
        return task;
    }

    private void finish(Map<String, Object> task) {
        String taskId = (String) task.get("taskId");
        try {
            byte[] file = task.containsKey("bytes") ? (byte[]) task.remove("bytes") : pageImages.fetch(String.valueOf(task.get("file")));
            boolean pdf = new String(file, 0, Math.min(5, file.length)).startsWith("%PDF");
            switch ((String) task.get("kind")) {
                case "ocr":
                    task.put("pageCount", pdf ? pageImages.pdfPageCount(file) : 1);
                    task.put("text", pdf ? pageImages.pdfText(file) : "");
                    break;
                case "pdf":
                    if (!pdf) {
                        throw new IllegalArgumentException("only PDF files are turned into images here");
                    }
                    List<String> images = pageImages.pdfPages(file, (String) task.get("server"), taskId);
                    task.put("images", images);
                    task.put("imageUrl", images.isEmpty() ? "" : images.get(0));
                    break;
                default:
                    String image = pageImages.ofdPage(file, (String) task.get("server"), taskId);
                    task.put("images", List.of(image));
                    task.put("imageUrl", image);
            }
            task.put("message", "success");
            task.put("discernStatus", DONE);
        } catch (Exception e) {
            task.put("message", "task failed: " + e.getMessage());
            task.put("discernStatus", FAILED);
        }
        log.info("{} task {} worked: {}", task.get("kind"), taskId, task.get("message"));
    }

    private static Map<String, Object> taskId(Map<String, Object> task) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", task.get("taskId"));
        return result;
    }
}
