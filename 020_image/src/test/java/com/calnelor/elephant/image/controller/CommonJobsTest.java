/*
 * Runs the whole service on a random port and drives its HTTP endpoints with TestRestTemplate.
 * Every request carries a compressed user-info header for a tenant that is new to each test.
 * Pub/sub log rows are seeded straight into the table with JdbcTemplate, and the API log queue is
 * read back through AmqpAdmin and RabbitTemplate. The tests cover labels, settings, legacy ticket
 * data, source file upload, pub/sub log lookup and retry, API log retry, WeChat media upload and
 * file download. Each test asserts on the message or result fields of the JSON answer.
 */
package com.calnelor.elephant.image.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.image.ImageApplication;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Same configuration as ImageApplicationTest, so both run on one cached context.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CommonJobsTest {

    /**
     * The request helpers prepend this prefix to every endpoint path.
     */
    private static final String PATH = "/api/image-service-saas/v1";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private FileManager fileManager;

    /**
     * Used only to build an address on this server that the download endpoint is expected to
     * refuse.
     */
    @LocalServerPort
    private int port;

    // A tenant of each test's own, so that labels and settings of one test do not meet another's.
    private final String tenant = String.valueOf(System.nanoTime() % 1000000000L);

    /**
     * Saves one label, finds it once in the type=1 list, refuses the same name again and a blank
     * name, then disables it. The last assertion expects a disabled label to drop out of the
     * type=1 list.
     */
    @Test
    void labelsAreSavedListedAndSwitchedOff() {
        JSONObject saved = call(HttpMethod.POST, "/label/saveLabel", "{\"entities\":[{\"labelName\":\"加急\"}]}");
        long id = saved.getJSONArray("result").getLongValue(0);
        assertEquals(1, count(call(HttpMethod.GET, "/label/getLabelList?type=1", null), id));
        assertEquals("标签【加急】已存在", call(HttpMethod.POST, "/label/saveLabel", "{\"entities\":[{\"labelName\":\"加急\"}]}").getString("message"));
        assertEquals("标签名称【labelName】不能为空", call(HttpMethod.POST, "/label/saveLabel", "{\"entities\":[{\"labelName\":\"\"}]}").getString("message"));
        call(HttpMethod.POST, "/label/updateLabelStatus", "{\"labelIds\":[" + id + "],\"enable\":0}");
        assertEquals(0, count(call(HttpMethod.GET, "/label/getLabelList?type=1", null), id));
    }

    /**
     * A second user of the same tenant, id 20002, can neither rename nor disable the first user's
     * label. The label still shows with its original name afterwards.
     */
    @Test
    void aLabelOfAnotherUserIsNeitherRenamedNorSwitchedOff() {
        long id = call(HttpMethod.POST, "/label/saveLabel", "{\"entities\":[{\"labelName\":\"复核\"}]}").getJSONArray("result").getLongValue(0);
        HttpHeaders other = headers(MediaType.APPLICATION_JSON);
        // Only the user id differs from headers(), so the ownership checks on the creator are what
        // refuse these calls.
        other.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":\"20002\",\"tenantId\":\"" + tenant + "\",\"tenantCode\":\"demo\",\"username\":\"U002\"}"));
        assertEquals("标签不存在", JSON.parseObject(rest.exchange(PATH + "/label/saveLabel", HttpMethod.POST,
                new HttpEntity<>("{\"entities\":[{\"id\":" + id + ",\"labelName\":\"改名\"}]}", other), String.class).getBody()).getString("message"));
        assertEquals("没有找到可操作的标签数据", JSON.parseObject(rest.exchange(PATH + "/label/updateLabelStatus", HttpMethod.POST,
                new HttpEntity<>("{\"labelIds\":[" + id + "],\"enable\":0}", other), String.class).getBody()).getString("message"));
        assertTrue(call(HttpMethod.GET, "/label/getLabelList?type=1", null).getJSONArray("result").stream()
                .anyMatch(l -> ((JSONObject) l).getLongValue("id") == id && "复核".equals(((JSONObject) l).getString("labelName"))));
    }

    /**
     * A fresh tenant reads the default open_reset_level "0". After the PUT, both the flat settings
     * map and the config-base form show the saved values.
     */
    @Test
    void settingsSaveOverTheDefaultsAndReadBack() {
        assertEquals("0", call(HttpMethod.GET, "/common/settings", null).getJSONObject("result").getString("open_reset_level"));
        call(HttpMethod.PUT, "/common/configSettings/config-base", "{\"open_reset_level\":\"1\",\"empty_url\":\"http://127.0.0.1/empty.png\"}");
        JSONObject settings = call(HttpMethod.GET, "/common/settings", null).getJSONObject("result");
        assertEquals("1", settings.getString("open_reset_level"));
        assertEquals("http://127.0.0.1/empty.png", settings.getString("empty_url"));
        JSONObject form = call(HttpMethod.GET, "/common/configSettings/config-base", null).getJSONObject("result");
        assertEquals("http://127.0.0.1/empty.png", form.getJSONArray("setting").getJSONObject(0).getString("value"));
    }

    /**
     * Creates a ticket data row, changes its checkStatus to 2 by ticketDataId, reads back 2, and
     * deletes the row with a true result. The replace drops the scanUserId field together with its
     * comma, so the body stays valid JSON and only the required-field message can fail it.
     */
    @Test
    void legacyTicketDataCrud() {
        String row = "{\"tenantId\":10001,\"imageId\":11,\"billCreateUser\":\"U001\",\"billCreateTime\":1704160800000,"
                + "\"scanUserId\":20001,\"scanUserName\":\"U001\",\"isSecret\":0,\"warningInfo\":\"无\",\"exceptionInfo\":\"无\","
                + "\"checkStatus\":1,\"checkTime\":1704164400000}";
        long id = call(HttpMethod.POST, "/ticketData", "{\"entities\":[" + row + "]}").getJSONArray("result").getLongValue(0);
        call(HttpMethod.PUT, "/ticketData", "{\"entities\":[{\"ticketDataId\":" + id + ",\"checkStatus\":2}]}");
        assertEquals(2, call(HttpMethod.GET, "/ticketData/" + id, null).getJSONObject("result").getIntValue("checkStatus"));
        assertEquals(true, call(HttpMethod.DELETE, "/ticketData/" + id, "{}").getBoolean("result"));
        assertEquals("扫描人ID不能为空",
                call(HttpMethod.POST, "/ticketData", "{\"entities\":[" + row.replace("\"scanUserId\":20001,", "") + "]}").getString("message"));
    }

    /**
     * Query parameters on a GET and a form-urlencoded POST are both accepted. A fileType of doc is
     * refused with the pdf-or-ofd message.
     */
    @Test
    void sourceFileUploadTakesPdfOrOfd() {
        JSONObject ok = call(HttpMethod.GET, "/ticketSourceFile/uploadFile?fileUrl=http://127.0.0.1/a.pdf&fileType=pdf&invoiceNo=12345678", null);
        assertEquals("上传成功", ok.getString("message"));
        assertEquals("源文件类型【fileType】只能是pdf或ofd",
                call(HttpMethod.GET, "/ticketSourceFile/uploadFile?fileUrl=http://127.0.0.1/a.doc&fileType=doc", null).getString("message"));
        assertEquals("上传成功", JSON.parseObject(rest.exchange(PATH + "/ticketSourceFile/uploadFile", HttpMethod.POST,
                new HttpEntity<>("fileUrl=http://127.0.0.1/a.pdf&fileType=pdf", headers(MediaType.APPLICATION_FORM_URLENCODED)), String.class).getBody()).getString("message"));
    }

    /**
     * An inserted row with is_successful 0 and error timeout is read back through the detail
     * endpoint and then retried. Since the tenant is new to this test, MAX(id) for it is the row
     * just inserted. A logId of -1 gives the not-found retry message.
     */
    @Test
    void pubSubLogIsListedAndRetried() {
        // The pub/sub log rows are written by the message platform the service shares the table with.
        jdbc.update("INSERT INTO pub_sub_log (tenant_id, number, request_name, message, type, is_successful, error, create_time)"
                + " VALUES (?, 'BX1', 'ticketCommit', '{}', 1, 0, 'timeout', NOW())", Long.valueOf(tenant));
        Long id = jdbc.queryForObject("SELECT MAX(id) FROM pub_sub_log WHERE tenant_id = ?", Long.class, Long.valueOf(tenant));
        assertEquals("timeout", call(HttpMethod.GET, "/pubSubLog/" + id, null).getJSONObject("result").getString("error"));
        assertEquals("重试成功", call(HttpMethod.POST, "/pubSubLog/retry", "{\"logId\":" + id + "}").getString("message"));
        assertEquals("重试失败,未查询到该条记录", call(HttpMethod.POST, "/pubSubLog/retry", "{\"logId\":-1}").getString("message"));
    }

    // A log row of another tenant is neither shown nor retried.
    @Test
    void aPubSubLogOfAnotherTenantIsNeitherShownNorRetried() {
        // The tenant plus one is added as long arithmetic, for example 123456789 becomes
        // 123456790, so this row lies outside the caller's tenant.
        jdbc.update("INSERT INTO pub_sub_log (tenant_id, number, request_name, message, type, is_successful, error, create_time)"
                + " VALUES (?, 'BX1', 'ticketCommit', '{}', 1, 0, 'timeout', NOW())", Long.valueOf(tenant) + 1);
        Long id = jdbc.queryForObject("SELECT MAX(id) FROM pub_sub_log WHERE tenant_id = ?", Long.class, Long.valueOf(tenant) + 1);
        assertEquals("日志不存在", call(HttpMethod.GET, "/pubSubLog/" + id, null).getString("message"));
        assertEquals("重试失败,未查询到该条记录", call(HttpMethod.POST, "/pubSubLog/retry", "{\"logId\":" + id + "}").getString("message"));
    }

    // A logged call (as LogAspect sends it to imageApiLogQueue) is made again; the new call is logged in turn.
    @Test
    void aLoggedOcrCallIsRetried() {
        // The params field holds a JSON string of the call's argument list: the tenant id, then a
        // map with the file address and suffix.
        JSONObject logged = new JSONObject();
        logged.put("methodCode", "sendOCRNew");
        logged.put("params", JSON.toJSONString(List.of(Long.valueOf(tenant), Map.of("file", "http://127.0.0.1/a.png", "fileSuffix", ".png"))));
        // Purging first ensures the message received below is the log of this retry and not an
        // older one.
        amqpAdmin.purgeQueue("imageApiLogQueue", false);
        assertEquals("重试成功!", JSON.parseObject(rest.postForObject("/common/retryLogApi",
                new HttpEntity<>(logged.toJSONString(), headers(MediaType.APPLICATION_JSON)), String.class)).getString("message"));
        // receive waits up to 10000 ms. If no message arrives it returns null, and the getBody
        // call then fails the test.
        JSONObject retried = JSON.parseObject(new String(rabbitTemplate.receive("imageApiLogQueue", 10000).getBody()));
        assertEquals("sendOCRNew", retried.getString("methodCode"));
        // exceptionDetail is the failure message, so a failed retry shows its cause.
        assertEquals(1, retried.getIntValue("isSuccessful"), retried.getString("exceptionDetail"));
    }

    // A logged call whose method code the service does not know is not made again, and the answer says so.
    @Test
    void aLoggedCallOfAnUnknownMethodIsNotReportedAsRetried() {
        // An unknown methodCode with empty params must answer "重试失败!" and not report success.
        JSONObject logged = new JSONObject();
        logged.put("methodCode", "noSuchMethod");
        logged.put("params", "[]");
        assertEquals("重试失败!", JSON.parseObject(rest.postForObject("/common/retryLogApi",
                new HttpEntity<>(logged.toJSONString(), headers(MediaType.APPLICATION_JSON)), String.class)).getString("message"));
    }

    // WeChat media ids name files of the outside-server stand-in's files folder (on this machine's tmpdir).
    @Test
    void wechatMediaAreUploadedToTheFileStore() throws Exception {
        // The media ids are file names in an outside-servers folder under java.io.tmpdir. The same
        // bytes are written under a front name and a back name, both tagged with this test's
        // tenant.
        Path dir = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "outside-servers"));
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC");
        Files.write(dir.resolve("wx-front-" + tenant + ".png"), png);
        Files.write(dir.resolve("wx-back-" + tenant + ".png"), png);
        JSONObject uploaded = mobileUpload(List.of("wx-front-" + tenant + ".png", "wx-back-" + tenant + ".png"));
        // Both ids upload. The fileUrl of the second entry must be fetchable with status 200.
        assertEquals(2, uploaded.getJSONArray("result").size(), uploaded.toJSONString());
        String url = uploaded.getJSONArray("result").getJSONObject(1).getString("fileUrl");
        assertEquals(200, rest.getForEntity(URI.create(url), byte[].class).getStatusCodeValue());
        // An id with no file behind it gives a message starting with 获取微信图片异常. An empty list gives
        // "上传影像不能为空!".
        assertTrue(mobileUpload(List.of("wx-none-" + tenant + ".png")).getString("message").startsWith("获取微信图片异常"));
        assertEquals("上传影像不能为空!", mobileUpload(List.of()).getString("message"));
    }

    // A download key is a key of the file store or an address the file platform handed out; other addresses are not fetched.
    @Test
    void downloadReadsTheFileStoreAndTheFilePlatformOnly() {
        // A file put in the store directly is downloaded both by its key and by the address from
        // getFileUrl. Any other address on this server, even a working endpoint, answers 404.
        String key = fileManager.uploadFile("dl-" + tenant + ".txt", new ByteArrayInputStream("file".getBytes(StandardCharsets.UTF_8)));
        assertEquals("file", new String(download(key).getBody(), StandardCharsets.UTF_8));
        assertEquals("file", new String(download(fileManager.getFileUrl(key)).getBody(), StandardCharsets.UTF_8));
        assertEquals(404, download("http://127.0.0.1:" + port + PATH + "/common/settings").getStatusCodeValue());
    }

    /**
     * The key goes in as a URI template variable and is not joined into the path string. The
     * headers hold no body and serve only to send the user info.
     */
    private ResponseEntity<byte[]> download(String key) {
        return rest.exchange(PATH + "/common/download?fileName=a.txt&key={key}", HttpMethod.GET,
                new HttpEntity<>(headers(MediaType.APPLICATION_JSON)), byte[].class, key);
    }

    /**
     * Builds a form with uploadType wechat and one imageList value for each media id, then parses
     * the JSON answer.
     */
    private JSONObject mobileUpload(List<String> mediaIds) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("uploadType", "wechat");
        form.addAll("imageList", mediaIds);
        return JSON.parseObject(rest.postForObject(PATH + "/common/mobileUploadHandle",
                new HttpEntity<>(form, headers(MediaType.APPLICATION_FORM_URLENCODED)), String.class));
    }

    /**
     * Counts the entries in result whose id equals the given id, so the tests expect 1 when the
     * label is listed and 0 when it is not.
     */
    private static long count(JSONObject list, long id) {
        return list.getJSONArray("result").stream().filter(l -> ((JSONObject) l).getLongValue("id") == id).count();
    }

    /**
     * GET calls pass a null body. The whole answer, with message and result, is parsed as JSON, so
     * an answer that is not JSON fails here.
     */
    private JSONObject call(HttpMethod method, String path, String body) {
        return JSON.parseObject(rest.exchange(PATH + path, method, new HttpEntity<>(body, headers(MediaType.APPLICATION_JSON)), String.class).getBody());
    }

    /**
     * Every helper call goes through here, so all requests act as user 20001 of this test's
     * tenant. The user info JSON is packed with CompressionUtils.encode before it is set.
     */
    private HttpHeaders headers(MediaType contentType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(contentType);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode(
                "{\"id\":\"20001\",\"tenantId\":\"" + tenant + "\",\"tenantCode\":\"demo\",\"username\":\"U001\"}"));
        return headers;
    }
}
