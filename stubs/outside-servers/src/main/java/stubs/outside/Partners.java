// Stand-in for the partner systems, the route service and the message centre the services post to (wilmar's
// openapi.wilmar.* SAP, SharePoint, EPM, MK, CVM, purchaser; the tenant route service's batch scan; the PaaS
// notification, archives' message centre and the image service's pub/sub) and for the PaaS look-ups of
// suppliers, sales bills, the black list and sensitive words, and the purchaser's invoices. Posts are kept, logged and acknowledged; look-ups are answered from the data file.
// The PaaS runtime lists the business objects of a page code (kind "pageBoSettings": pageCode, boCode, boName).
// A SharePoint upload writes its file into the files folder (served under /files/) and answers where it lies.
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

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Partners {

    private static final Logger log = LoggerFactory.getLogger(Partners.class);

    /** Answer codes the callers look for: PaaS notification taken, archives' message sent. */
    static final String NOTIFICATION_TAKEN = "NTCTZZ0001", MESSAGE_SENT = "MSGCZZ0000";

    private final OutsideData data;
    private final List<Map<String, Object>> kept = new CopyOnWriteArrayList<>();

    @Value("${outside.files-dir}")
    private File filesDir;

    public Partners(OutsideData data) {
        this.data = data;
    }

    /** A supplier by identifier number or tax number, with its central users. */
    @PostMapping("/partner/supplier")
    public Map<String, Object> supplier(@RequestBody Map<String, String> query) {
        List<Map<String, Object>> found = data.find("suppliers", query);
        return answer("1", "success", found.isEmpty() ? null : found.get(0));
    }

    /** A sales bill with its details, by number. */
    @PostMapping("/partner/salesbill")
    public Map<String, Object> salesbill(@RequestBody Map<String, Object> query) {
        Map<String, Object> bill = data.first("salesbills", "salesbillNo", query.get("salesbillNo"));
        return bill == null ? answer("0", "sales bill not found", null) : answer("1", "success", bill);
    }

    /** A purchaser's invoice by tenant id, invoice code and number (kind "purchaseInvoices"): who took it in and when. */
    @GetMapping("/api/purchase/{tenantCode}/invoice/v1/invoices")
    public Map<String, Object> purchaseInvoice(@RequestParam Map<String, String> query) {
        List<Map<String, Object>> found = data.find("purchaseInvoices", query);
        return answer("1", "success", found.isEmpty() ? null : found.get(0));
    }

    /**
     * SharePoint takes one file (fileName, imageBase64) and answers its number (the file name) and its path
     * under /files/, the form the wilmar service reads (imgNo, imgUrl).
     */
    @PostMapping("/partner/sharepoint-upload")
    public Map<String, Object> sharepointUpload(@RequestBody Map<String, Object> body) throws IOException {
        String fileName = new File(String.valueOf(body.get("fileName"))).getName();
        String path = "sharepoint/" + (kept.size() + 1) + "/" + fileName;
        File file = new File(filesDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getDecoder().decode(String.valueOf(body.get("imageBase64"))));
        keep("sharepoint-upload", Map.of("fileName", fileName, "imgUrl", path, "bytes", file.length()));
        return answer(1, "received", List.of(Map.of("imgNo", fileName, "imgUrl", path)));
    }

    /** Any other partner post (SAP archive and authentication, SharePoint, EPM, MK, CVM, purchaser). */
    @PostMapping("/partner/{system}")
    public Map<String, Object> partner(@PathVariable String system, @RequestBody Object body) {
        return answer(1, "received", keep(system, body));
    }

    /** The route service takes the request mappings a service scanned at its start (tenant-security autoscan). */
    @PostMapping("/api/global/routes/batchScan")
    public Map<String, Object> routes(@RequestBody Map<String, Object> scan) {
        Object mappings = scan.get("aaMap");
        keep("routes", scan);
        return answer("1", "received", "kept " + (mappings instanceof Map ? ((Map<?, ?>) mappings).size() : 0) + " mappings");
    }

    @PostMapping("/paas/{tenantId}/notifications")
    public Map<String, Object> notification(@PathVariable String tenantId, @RequestBody Map<String, Object> body) {
        return answer(NOTIFICATION_TAKEN, "received", keep("notification:" + tenantId, body));
    }

    @PostMapping("/api/{tenantId}/message/v2/mkm/message")
    public Map<String, Object> message(@PathVariable String tenantId, @RequestBody Map<String, Object> body) {
        return answer(MESSAGE_SENT, "sent", keep("message:" + tenantId, body));
    }

    /** The message centre's pub/sub takes a sealed message (header and payload). */
    @PostMapping("/pubsub/messages")
    public Map<String, Object> pubsub(@RequestBody Map<String, Object> message) {
        return answer(MESSAGE_SENT, "sent", keep("pubsub", message));
    }

    /** The business objects a page shows, in the data file's order (the image service's bill and ticket types). */
    @GetMapping("/api/{tenantId}/pfcp-runtime/apps/{app}/page-codes/{code}/bo-settings")
    public Map<String, Object> pageBoSettings(@PathVariable String code) {
        return answer("1", "success", data.find("pageBoSettings", Map.of("pageCode", code)).stream()
                .map(row -> Map.of("boCode", row.get("boCode"), "boName", row.get("boName"))).collect(Collectors.toList()));
    }

    /** The key words (tax numbers) that stand on the tenant's black list. */
    @PostMapping("/paas/{tenantId}/blacklist/check")
    public Map<String, Object> blacklist(@PathVariable String tenantId, @RequestBody Map<String, Object> body) {
        List<String> listed = data.find("blacklist", Map.of("tenantId", tenantId)).stream()
                .map(r -> String.valueOf(r.get("keyWord"))).collect(Collectors.toList());
        Object keyWords = body.get("keyWords");
        List<String> hits = keyWords instanceof Collection ? ((Collection<?>) keyWords).stream().map(String::valueOf)
                .filter(listed::contains).collect(Collectors.toList()) : new ArrayList<>();
        return answer("1", "success", hits);
    }

    /** The tenant's sensitive words the text holds. */
    @PostMapping("/paas/{tenantId}/sensitive-words/check")
    public Map<String, Object> sensitiveWords(@PathVariable String tenantId, @RequestBody Map<String, Object> body) {
        String text = String.valueOf(body.get("keyword"));
        List<Map<String, Object>> hits = data.find("sensitiveWords", Map.of("tenantId", tenantId)).stream()
                .filter(r -> text.contains(String.valueOf(r.get("word")))).collect(Collectors.toList());
        return answer("1", "success", hits);
    }

    private Map<String, Object> keep(String to, Object body) {
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("id", kept.size() + 1);
        post.put("to", to);
        post.put("body", body);
        kept.add(post);
        log.info("post to {} kept as {}: {}", to, post.get("id"), body);
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("id", post.get("id"));
        receipt.put("to", to);
        return receipt;
    }
}
