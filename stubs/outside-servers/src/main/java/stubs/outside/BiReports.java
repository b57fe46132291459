// Stand-in for the BI report server (bi.server.address) the archives ask for reports: a request is kept
// and finished at once, and the report is built from its code and parameters: an HTML table, or a PDF
// page of the same lines through pdfbox.
package stubs.outside;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@RestController
@RequestMapping("/api/report/pentaho/public/report_engine/v1")
public class BiReports {

    private static final String OK = "000000";

    private final Map<String, Map<String, Object>> requests = new ConcurrentHashMap<>();

    /** Takes a report request {code, type (HTML or PDF), param}; it is finished at once. */
    @PostMapping("/applyRequest")
    public Map<String, Object> apply(@RequestBody Map<String, Object> request) {
        String uuid = UUID.randomUUID().toString();
        requests.put(uuid, request);
        return answer(OK, "success", status(uuid, "FINISHED"));
    }

    @GetMapping("/status/{uuid}")
    public Map<String, Object> status(@PathVariable String uuid) {
        return answer(OK, "success", status(uuid, requests.containsKey(uuid) ? "FINISHED" : "FAILED"));
    }

    @GetMapping("/execute/{uuid}")
    public ResponseEntity<byte[]> execute(@PathVariable String uuid) throws IOException {
        Map<String, Object> request = requests.get(uuid);
        if (request == null) {
            return ResponseEntity.notFound().build();
        }
        List<String> lines = new ArrayList<>();
        lines.add("report " + request.get("code"));
        if (request.get("param") instanceof Map) {
            ((Map<?, ?>) request.get("param")).forEach((k, v) -> lines.add(k + ": " + v));
        }
        if ("PDF".equalsIgnoreCase(String.valueOf(request.get("type")))) {
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF).body(pdf(lines));
        }
        StringBuilder html = new StringBuilder("<html><body><table>");
        lines.forEach(line -> html.append("<tr><td>").append(HtmlUtils.htmlEscape(line)).append("</td></tr>"));
        html.append("</table></body></html>");
        return ResponseEntity.ok().contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .body(html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The lines on one page; characters the standard font lacks are written as '?'. */
    private static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 11);
                content.newLineAtOffset(50, 740);
                for (String line : lines) {
                    content.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
                    content.newLineAtOffset(0, -16);
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private static Map<String, Object> status(String uuid, String status) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("uuid", uuid);
        result.put("status", status);
        return result;
    }

    private static Map<String, Object> answer(String code, String msg, Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("result", result);
        return answer;
    }
}
