// Stand-in for the file platform's conversion (POST /api/{tenantId}/file/v1/convert/httpfile, the image service's
// newer transform channel): the file at fileUrl is converted as the document-process tasks do (a PDF's pages become
// images of destFileSuffix; any other file is refused) and the conversion detail is posted to the request's callBack.
package stubs.outside;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Conversions {

    private static final Logger log = LoggerFactory.getLogger(Conversions.class);

    /** Conversion ids are numbers, as the image service tells the file platform's ids from other task ids. */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor();
    private final PageImages pageImages;
    private final RestTemplate restTemplate;

    /** Time a callback waits, so that the caller has kept the convertId it was given. */
    @Value("${outside.callback-delay-millis:1000}")
    private long callbackDelay;

    public Conversions(PageImages pageImages, RestTemplate restTemplate) {
        this.pageImages = pageImages;
        this.restTemplate = restTemplate;
    }

    /**
     * The answer (code "1") carries the convertId; the detail posted to callBack has the TowerFileTranFormResponse
     * fields (one of details per page, the first page as destStoragePath). A file that is not a PDF, or a suffix no
     * image is written in, is answered code "0".
     */
    @PostMapping("/api/{tenantId}/file/v1/convert/httpfile")
    public Map<String, Object> httpfile(@PathVariable String tenantId, @RequestParam int convertType, @RequestBody Map<String, Object> request) {
        String convertId = String.valueOf(ids.incrementAndGet());
        String fileUrl = String.valueOf(request.get("fileUrl"));
        String suffix = String.valueOf(request.getOrDefault("destFileSuffix", "png")).replace(".", "").toLowerCase();
        List<Map<String, Object>> details = new ArrayList<>();
        long start = System.currentTimeMillis();
        try {
            byte[] file = pageImages.fetch(fileUrl);
            if (!new String(file, 0, Math.min(5, file.length)).startsWith("%PDF")) {
                throw new IllegalArgumentException("only PDF files are converted here");
            }
            String server = ServletUriComponentsBuilder.fromCurrentContextPath().toUriString();
            for (String page : pageImages.pdfPages(file, server, "convert-" + convertId, suffix)) {
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("fileName", page.substring(page.lastIndexOf('/') + 1));
                detail.put("ossPath", page);
                detail.put("updateTime", String.valueOf(new Date()));
                details.add(detail);
            }
        } catch (Exception e) {
            log.info("conversion of {} refused: {}", fileUrl, e.getMessage());
            return answer("0", "conversion failed: " + e.getMessage(), null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("convertId", convertId);
        result.put("convertType", convertType);
        result.put("convertTime", String.valueOf(System.currentTimeMillis() - start));
        result.put("fcsCustomData", request.get("fcsCustomData"));
        String path = fileUrl.split("\\?")[0];
        result.put("srcFileName", path.substring(path.lastIndexOf('/') + 1));
        result.put("srcStoragePath", fileUrl);
        result.put("destFileName", details.isEmpty() ? "" : details.get(0).get("fileName"));
        result.put("destStoragePath", details.isEmpty() ? "" : details.get(0).get("ossPath"));
        result.put("details", details);
        result.put("fileAttributeVO", Map.of("pageCount", details.size()));
        Object callBack = request.get("callBack");
        if (callBack != null && !String.valueOf(callBack).isEmpty()) {
            callbacks.schedule(() -> {
                try {
                    log.info("conversion {} posted to {}: {}", convertId, callBack, restTemplate.postForObject(String.valueOf(callBack), result, String.class));
                } catch (Exception e) {
                    log.warn("conversion {} could not be posted to {}: {}", convertId, callBack, e.getMessage());
                }
            }, callbackDelay, TimeUnit.MILLISECONDS);
        }
        log.info("conversion {} of {} (type {}): {} pages", convertId, fileUrl, convertType, details.size());
        return answer("1", "success", Map.of("convertId", convertId));
    }
}
