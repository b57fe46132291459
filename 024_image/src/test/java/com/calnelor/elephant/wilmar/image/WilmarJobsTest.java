/*
 * Runs end-to-end tests of the image service over HTTP on a random port. Each test drives the REST
 * API under the API prefix with a user header for user 11 of tenant 7, and uses the /bos entity
 * endpoints to seed or read rows directly. Helpers build image JSON, create a bill of two images
 * with an invoice ticket, and read bill and ticket rows back. NotificationUtils is spied, so
 * asynchronous exports can be checked by capturing the sent message and fetching the link inside
 * it. Other tests reach the STOMP websocket, a RabbitMQ channel, the FileManager and a rules
 * endpoint derived from the token URL.
 */
package com.calnelor.elephant.wilmar.image;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.rabbitmq.entity.MqMessageEntity;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.wilmar.image.controller.logmq.process.GetDeadLetterMessageListProcess;
import com.calnelor.elephant.wilmar.image.core.repository.dao.PubSubLogDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.PubSubLogEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/** The wilmar jobs through the service's controllers, with the outside-server stand-in running. */
@SpringBootTest(classes = WilmarImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
@AutoConfigureMetrics
class WilmarJobsTest {

    /**
     * Prefix that call adds to every path; bos requests, the static svg and absolute links are
     * sent without it.
     */
    private static final String API = "/api/image/v1";

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    /**
     * The real bean still runs, but its calls are recorded, so verify with a timeout can wait for
     * notifications that are sent asynchronously after the HTTP call has returned.
     */
    @SpyBean
    private NotificationUtils notificationUtils;

    @Autowired
    private FileManager fileManager;

    /**
     * The rule tests turn this into the rules endpoint by replacing /paas/token with /data/rules.
     */
    @Value("${xforce.paas.tokenUrl}")
    private String outsideTokenUrl;

    /**
     * The download test writes a file into the temp folder's outside-servers directory and expects
     * it back when asking for this prefix plus the file name.
     */
    @Value("${openapi.wilmar.imageUrlPrefix}")
    private String imageUrlPrefix;

    /**
     * A null body sends no body, a String is sent unchanged and any other object is serialised
     * with fastjson; the response text is parsed into a JSONObject whatever the HTTP status.
     */
    private JSONObject call(HttpMethod method, String url, Object body) {
        HttpHeaders headers = userHeaders();
        String text = body == null ? null : body instanceof String ? (String) body : JSON.toJSONString(body);
        return JSON.parseObject(rest.exchange(API + url, method, new HttpEntity<>(text, headers), String.class).getBody());
    }

    private HttpHeaders userHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Tenant 7 here is what the tenant-scoped assertions compare against. Tests that need
        // another user copy these headers and overwrite this one entry, as in the label and
        // countInfo tests.
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\",\"roles\":[{\"id\":5}]}"));
        return headers;
    }

    private static String image(String billCode, String file) {
        // billCode and file are pasted in without escaping, so they must not contain quotes. The
        // same file name fills fileUrl and fileUrlHandle. An empty billCode yields "billCode":"",
        // which personalTicketIsDeleted later removes by text replacement.
        return "{\"imageCategory\":1,\"imageSource\":\"1\",\"fileUrl\":\"" + file + "\",\"fileUrlHandle\":\"" + file
                + "\",\"fileType\":1,\"fileTypeHandle\":\".png\",\"isPublic\":1,\"batchNo\":\"1\",\"billCode\":\"" + billCode
                + "\",\"billEntityCode\":\"salesBill\"}";
    }

    /** A bill of a scanned image and an attachment put in after it, with an invoice on the attachment: the two image ids. */
    private long[] bill(String billCode, String invoiceNo) {
        // The first image goes through POST /image and the second through /image/insert with the
        // billCode. Each id is the first element of the result array.
        long first = call(HttpMethod.POST, "/image", "{\"entities\":[" + image(billCode, "a.png") + "]}").getJSONArray("result").getLongValue(0);
        long second = call(HttpMethod.POST, "/image/insert", "{\"billCode\":\"" + billCode + "\",\"entities\":[" + image(billCode, "b.png") + "]}")
                .getJSONArray("result").getLongValue(0);
        JSONObject ticket = new JSONObject();
        ticket.put("operateType", 1);
        ticket.put("imageId", second);
        ticket.put("ticketCode", "ticketInvoice");
        ticket.put("billCode", billCode);
        // formData is itself a JSON string inside the request. Its amounts agree: 100.00 without
        // tax plus 13.00 tax gives 113.00 with tax.
        ticket.put("formData", "{\"invoice_code\":\"3100204130\",\"invoice_no\":\"" + invoiceNo + "\",\"paper_drew_date\":\"20240105\","
                + "\"amount_without_tax\":\"100.00\",\"tax_amount\":\"13.00\",\"amount_with_tax\":\"113.00\"}");
        // Code "1" is the success code that every test here checks.
        assertThat(call(HttpMethod.POST, "/ticket/saveTicketData", ticket).getString("code")).isEqualTo("1");
        return new long[]{first, second};
    }

    /**
     * Unlike call, the path gets no API prefix and the body is sent as given, possibly null for
     * GET and DELETE.
     */
    private JSONObject bos(HttpMethod method, String url, String body) {
        return JSON.parseObject(rest.exchange("/bos" + url, method, new HttpEntity<>(body, userHeaders()), String.class).getBody());
    }

    /** The ticketInvoice row saved on an image. */
    private JSONObject invoiceOn(long imageId) {
        // Filters on image_id with the id given as a one-element string array and takes row 0, so
        // it throws when the image has no invoice row.
        return bos(HttpMethod.POST, "/ticketInvoice/entities/query", "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"eq\",\"value\":[\""
                + imageId + "\"]}]}}").getJSONObject("result").getJSONArray("rows").getJSONObject(0);
    }

    private JSONObject billMap(String billCode) {
        // billMap holds the bill's columns under their column names, such as ticket_count,
        // business_status and batch_no.
        return call(HttpMethod.GET, "/baseBill/getBaseBillDetail?billCode=" + billCode, null).getJSONObject("result").getJSONObject("billMap");
    }

    /**
     * One commit request names an existing bill and a bill that was never created, and the counts
     * must split 1 to 1. ticket_count 2 is expected on the bill that bill() built from two images
     * with one saved invoice.
     */
    @Test
    void billWithTwoImagesAndATicketIsCommittedAndAMissingBillIsNot() {
        bill("JOB1", "10000001");
        JSONObject result = call(HttpMethod.POST, "/baseBill/commit", "{\"entities\":[{\"billCode\":\"JOB1\"},{\"billCode\":\"JOB1-NONE\"}]}")
                .getJSONObject("result");
        assertThat(result.getIntValue("successfulCount")).isEqualTo(1);
        assertThat(result.getIntValue("failedCount")).isEqualTo(1);
        assertThat(billMap("JOB1").getIntValue("ticket_count")).isEqualTo(2);
    }

    /**
     * The bill is returned with reason 1 and then handled with handleType 0; business_status 3 is
     * the value expected afterwards.
     */
    @Test
    void returnedBillWhoseTicketsWereNeverReturnedIsHandledAsNotToBeReturned() {
        bill("JOB1B", "10000002");
        call(HttpMethod.POST, "/baseBill/backBaseBill", "{\"billCodes\":[\"JOB1B\"],\"backReason\":1}");
        assertThat(call(HttpMethod.POST, "/baseBill/handleBackBill", "{\"handleType\":0,\"billCode\":\"JOB1B\"}").getString("code")).isEqualTo("1");
        assertThat(billMap("JOB1B").getIntValue("business_status")).isEqualTo(3);
    }

    /**
     * Each key sits in the path, not the body, so the empty JSON body is enough. NONE names no
     * bill, and image id 1 is expected not to exist.
     */
    @Test
    void reCheckReRecAndReCreateAttachTakeTheirKeyFromThePath() {
        assertThat(call(HttpMethod.POST, "/baseBill/NONE/reCheck", "{}").getString("message")).isEqualTo("单据不存在");
        assertThat(call(HttpMethod.POST, "/image/NONE/reCreateAttach", "{}").getString("message")).isEqualTo("单据不存在");
        assertThat(call(HttpMethod.POST, "/image/1/reRec", "{}").getString("message")).isEqualTo("影像不存在");
    }

    /**
     * The time suffix gives a new bill code on each run. After the bill is returned and both its
     * images are returned, the log is expected to hold three entries that mention both image ids
     * and the code.
     */
    @Test
    void imagesReturnedOnAReturnedBillStandInItsReturnLog() {
        String code = "JOB2-" + System.currentTimeMillis();
        long[] ids = bill(code, "10000003");
        call(HttpMethod.POST, "/baseBill/backBaseBill", "{\"billCodes\":[\"" + code + "\"],\"backReason\":1}");
        call(HttpMethod.PUT, "/image/return", "{\"imageIds\":[" + ids[0] + "," + ids[1] + "],\"billCode\":\"" + code + "\",\"returnReason\":1}");
        JSONArray log = call(HttpMethod.GET, "/imageReturn/getImageReturnList?billCode=" + code, null).getJSONArray("result");
        assertThat(log).hasSize(3);
        assertThat(log.toJSONString()).contains("\"imageId\":" + ids[0], "\"imageId\":" + ids[1], "\"billCode\":\"" + code + "\"");
    }

    /**
     * The batch id comes from generateScanBatchNo and is sent back as batchNo. After submission
     * the batch row must read batch_status "1", and a bill of it must carry that id as its
     * batch_no.
     */
    @Test
    void scanBatchIsGeneratedAndCommittedWithItsBills() {
        long batch = call(HttpMethod.POST, "/image/generateScanBatchNo", "{\"billEntityCode\":\"salesBill\"}").getJSONObject("result").getLongValue("id");
        String bills = "[{\"billCode\":\"JOB2S1\",\"imageList\":[" + image("JOB2S1", "a.png") + "]},"
                + "{\"billCode\":\"JOB2S2\",\"imageList\":[" + image("JOB2S2", "a.png") + "]}]";
        assertThat(call(HttpMethod.POST, "/image/submitRecognition", "{\"isPublic\":1,\"pageCode\":\"scan\",\"batchList\":[{\"batchNo\":"
                + batch + ",\"billEntityCode\":\"salesBill\",\"imageSource\":\"1\",\"billList\":" + bills + "}]}").getString("code")).isEqualTo("1");
        assertThat(JSON.parseObject(rest.exchange("/bos/imageScanBatch/entities/" + batch, HttpMethod.GET, new HttpEntity<>(userHeaders()), String.class)
                .getBody()).getJSONObject("result").getString("batch_status")).isEqualTo("1");
        assertThat(billMap("JOB2S2").getString("batch_no")).isEqualTo(String.valueOf(batch));
    }

    /**
     * The second group has an empty billCode. It is expected to join JOB2G1, which must then list
     * 2 images.
     */
    @Test
    void aScannedGroupWithoutCoverJoinsTheBillBeforeIt() {
        long batch = call(HttpMethod.POST, "/image/generateScanBatchNo", "{\"billEntityCode\":\"salesBill\"}").getJSONObject("result").getLongValue("id");
        String bills = "[{\"billCode\":\"JOB2G1\",\"imageList\":[" + image("JOB2G1", "a.png") + "]},{\"billCode\":\"\",\"imageList\":[" + image("", "b.png") + "]}]";
        call(HttpMethod.POST, "/image/submitRecognition", "{\"isPublic\":1,\"pageCode\":\"scan\",\"batchList\":[{\"batchNo\":"
                + batch + ",\"billEntityCode\":\"salesBill\",\"imageSource\":\"1\",\"billList\":" + bills + "}]}");
        assertThat(call(HttpMethod.GET, "/image?billCode=JOB2G1&pageNo=1&pageSize=10", null).getJSONObject("result").getJSONArray("list")).hasSize(2);
    }

    /**
     * Filters only on page_code, with no check status condition, and only requires that a result
     * object comes back.
     */
    @Test
    void scanCheckTicketQueryWithoutCheckStatusAnswers() {
        assertThat(bos(HttpMethod.POST, "/ticket/entities/query", "{\"conditions\":{\"fields\":[{\"code\":\"page_code\",\"operation\":\"eq\",\"value\":[\"scanCheck\"]}]}}")
                .getJSONObject("result")).isNotNull();
    }

    /**
     * Both entities of one request carry the same name. The list must then contain the name
     * nowhere, so neither row may be saved.
     */
    @Test
    void aLabelBatchWithARepeatedNameSavesNone() {
        String name = "J4L" + System.currentTimeMillis();
        call(HttpMethod.POST, "/label/saveLabel", "{\"entities\":[{\"labelName\":\"" + name + "\"},{\"labelName\":\"" + name + "\"}]}");
        assertThat(call(HttpMethod.GET, "/label/getLabelList", null).toJSONString()).doesNotContain(name);
    }

    /**
     * User 12 of the same tenant 7 tries to rename and to switch off user 11's label. Both calls
     * must answer with their not-found messages, and user 11's list must still show the old name.
     */
    @Test
    void aLabelOfAnotherUserIsNeitherRenamedNorSwitchedOff() {
        String name = "J4O" + System.currentTimeMillis();
        long id = call(HttpMethod.POST, "/label/saveLabel", "{\"entities\":[{\"labelName\":\"" + name + "\"}]}").getJSONArray("result").getLongValue(0);
        HttpHeaders other = userHeaders();
        other.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":12,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"other\",\"roles\":[{\"id\":5}]}"));
        assertThat(JSON.parseObject(rest.exchange(API + "/label/saveLabel", HttpMethod.POST,
                new HttpEntity<>("{\"entities\":[{\"id\":" + id + ",\"labelName\":\"X" + name + "\"}]}", other), String.class).getBody()).getString("message")).isEqualTo("标签不存在");
        assertThat(JSON.parseObject(rest.exchange(API + "/label/updateLabelStatus", HttpMethod.POST,
                new HttpEntity<>("{\"labelIds\":[" + id + "],\"enable\":0}", other), String.class).getBody()).getString("message")).isEqualTo("没有找到可操作的标签数据");
        assertThat(call(HttpMethod.GET, "/label/getLabelList", null).toJSONString()).contains("\"" + name + "\"");
    }

    /**
     * The DAO is injected as a test method parameter. Rows are inserted directly, and their ids
     * are read back from the entities after insertSelective.
     */
    @Test
    void aPubSubLogOfAnotherTenantIsNotShown(@Autowired PubSubLogDao pubSubLogDao) {
        PubSubLogEntity own = new PubSubLogEntity();
        own.setTenantId(7L);
        own.setError("timeout");
        pubSubLogDao.insertSelective(own);
        PubSubLogEntity foreign = new PubSubLogEntity();
        foreign.setTenantId(8L);
        pubSubLogDao.insertSelective(foreign);
        // The row of tenant 7 is served to the tenant 7 user; the row of tenant 8 must answer as
        // not found.
        assertThat(call(HttpMethod.GET, "/pubSubLog/" + own.getId(), null).getJSONObject("result").getString("error")).isEqualTo("timeout");
        assertThat(call(HttpMethod.GET, "/pubSubLog/" + foreign.getId(), null).getString("message")).isEqualTo("日志不存在");
    }

    /** The ticket rows on an image, of any tenant. */
    private JSONArray ticketsOn(long imageId) {
        return bos(HttpMethod.POST, "/ticket/entities/query", "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"eq\",\"value\":[\""
                + imageId + "\"]}]}}").getJSONObject("result").getJSONArray("rows");
    }

    /** A recognised image of the tenant with a ticket on it. */
    private long ticketImage(long tenantId) {
        // Creates the image row directly with rec_status 2 for the given tenant, bypassing the
        // API's tenant taken from the header, and then a ticketInvoice row on it.
        long imageId = bos(HttpMethod.POST, "/image/entities", "{\"tenant_id\":" + tenantId + ",\"rec_status\":2}").getLongValue("result");
        bos(HttpMethod.POST, "/ticket/entities", "{\"tenant_id\":" + tenantId + ",\"image_id\":" + imageId + ",\"ticket_code\":\"ticketInvoice\"}");
        return imageId;
    }

    @Test
    void clearingTicketDataLeavesTheTicketsOfAnotherTenant() {
        long own = ticketImage(7);
        long foreign = ticketImage(8);
        // Ids of both tenants go in, but the count must be 1 and only the tenant 7 image loses its
        // ticket.
        assertThat(call(HttpMethod.POST, "/ticket/clearTicketData", "{\"imageIds\":[" + own + "," + foreign + "]}").getIntValue("result")).isEqualTo(1);
        assertThat(ticketsOn(own)).isEmpty();
        assertThat(ticketsOn(foreign)).hasSize(1);
    }

    @Test
    void deletingImagesLeavesTheTicketsOfAnotherTenant() {
        long own = ticketImage(7);
        long foreign = ticketImage(8);
        // Deleting both images through the API must likewise remove only the tenant 7 image's
        // tickets.
        call(HttpMethod.DELETE, "/image", "{\"ids\":[" + own + "," + foreign + "]}");
        assertThat(ticketsOn(own)).isEmpty();
        assertThat(ticketsOn(foreign)).hasSize(1);
    }

    @Test
    void sourceFileUploadTakesAPostedForm() {
        // The same form is posted once urlencoded and once as multipart. The header object is
        // reused, and its content type is replaced on each pass.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("fileUrl", "http://127.0.0.1/a.pdf");
        form.add("fileType", "pdf");
        form.add("invoiceNo", "12345678");
        HttpHeaders headers = userHeaders();
        for (MediaType type : List.of(MediaType.APPLICATION_FORM_URLENCODED, MediaType.MULTIPART_FORM_DATA)) {
            headers.setContentType(type);
            assertThat(JSON.parseObject(rest.exchange(API + "/ticketSourceFile/uploadFile", HttpMethod.POST, new HttpEntity<>(form, headers), String.class)
                    .getBody()).getString("message")).isEqualTo("上传成功");
        }
    }

    @Test
    void coverMadeFromBase64IsStoredInTheFileStorageAndServedUnderItsFileName() throws Exception {
        long[] ids = bill("JOB2C", "10000006");
        // An 8 by 8 PNG is encoded into a data URL. Its width is what identifies the served file
        // later.
        BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        String content = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        // The path id 0 and type 3 ask for a new cover on bill JOB2C rather than a change to an
        // existing image.
        assertThat(call(HttpMethod.PUT, "/image/0/base64", "{\"type\":3,\"billCode\":\"JOB2C\",\"imageContent\":\"" + content + "\"}")
                .getString("code")).isEqualTo("1");
        JSONArray images = call(HttpMethod.GET, "/image?billCode=JOB2C&pageNo=1&pageSize=10", null).getJSONObject("result").getJSONArray("list");
        assertThat(images).hasSize(3);
        // The bill now has three images; the cover is the one whose id matches neither id from
        // bill().
        long cover = images.stream().mapToLong(image -> ((JSONObject) image).getLongValue("id")).filter(id -> id != ids[0] && id != ids[1])
                .findFirst().getAsLong();
        // The stored file must come back under the image id plus .png and decode to the 8 pixel
        // width.
        byte[] stream = rest.exchange(API + "/image/" + cover + ".png", HttpMethod.GET, new HttpEntity<>(userHeaders()), byte[].class).getBody();
        assertThat(ImageIO.read(new ByteArrayInputStream(stream)).getWidth()).isEqualTo(8);
    }

    @Test
    void batchCoverDownloadZipsThePurchaseBillsListAndTellsTheUserWhere() throws Exception {
        // Changing salesBill to purchaseBill makes a purchase bill. Its serial number is then set
        // through the entity endpoint, using the id read from billMap.
        call(HttpMethod.POST, "/image", "{\"entities\":[" + image("JOB1D", "a.png").replace("salesBill", "purchaseBill") + "]}");
        bos(HttpMethod.PUT, "/purchaseBill/entities/" + billMap("JOB1D").getLongValue("id"), "{\"serial_number\":\"PUR000001\"}");
        assertThat(call(HttpMethod.POST, "/baseBill/batchDownloadCover", "{\"billCodes\":[\"JOB1D\"]}").getString("code")).isEqualTo("1");
        ArgumentCaptor<String> content = ArgumentCaptor.forClass(String.class);
        // Waits up to 20000 ms for the asynchronous notification to tenant 7 with the batch-list
        // title and captures its HTML content.
        verify(notificationUtils, timeout(20000)).sendSingleMessage(eq(7L), anyList(), eq("批次清单下载"), content.capture());
        // Keeps only the quoted href value from the captured content.
        String url = content.getValue().replaceAll(".*href=\"([^\"]+)\".*", "$1");
        // The link is absolute, so a plain RestTemplate fetches it without user headers. The zip's
        // first entry must be named after the bill code.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(new RestTemplate().getForObject(url, byte[].class)));
        assertThat(zip.getNextEntry().getName()).isEqualTo("JOB1D.pdf");
    }

    @Test
    void recStatusCountsOfABillCountEachStatus() {
        long[] ids = bill("JOB2R", "10000007");
        // The second image is moved into the first image's batch with rec_status 1. countRecStatus
        // is then expected to give -1:2, 0:0, 1:1 and 2:1 for this bill.
        String batch = bos(HttpMethod.GET, "/image/entities/" + ids[0], null).getJSONObject("result").getString("batch_no");
        bos(HttpMethod.PUT, "/image/entities/" + ids[1], "{\"rec_status\":1,\"batch_no\":\"" + batch + "\"}");
        assertThat(call(HttpMethod.GET, "/image/countRecStatus?billCode=JOB2R", null).getJSONObject("result"))
                .containsEntry("-1", 2).containsEntry("0", 0).containsEntry("1", 1).containsEntry("2", 1);
    }

    @Test
    void replacedCoverIsServedFromTheNewFile() throws Exception {
        long[] ids = bill("JOB2P", "10000008");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 16 by 16 PNG is put straight into the file store. Its key then becomes the new cover's
        // fileUrl.
        String key = fileManager.uploadFile("cover2.png", new ByteArrayInputStream(png.toByteArray()));
        assertThat(call(HttpMethod.PUT, "/image/JOB2P/cover", "{\"fileUrl\":\"" + key + "\",\"fileName\":\"cover2.png\"}").getString("code")).isEqualTo("1");
        // ids[0], the scanned first image, must now serve the 16 pixel file and keep ".png" as its
        // file_type_handle.
        byte[] stream = rest.exchange(API + "/image/" + ids[0] + ".png", HttpMethod.GET, new HttpEntity<>(userHeaders()), byte[].class).getBody();
        assertThat(ImageIO.read(new ByteArrayInputStream(stream)).getWidth()).isEqualTo(16);
        assertThat(bos(HttpMethod.GET, "/image/entities/" + ids[0], null).getJSONObject("result").getString("file_type_handle")).isEqualTo(".png");
    }

    // A download key is a key of the file store or an address of the image hosts (as stored image rows have them); other addresses are not
    // fetched, and a file no longer stored is not found.
    @Test
    void downloadReadsTheFileStoreAndTheImageHostsOnly() throws Exception {
        // The nanoTime name keeps files apart between runs. The same text "file" is written to the
        // temp folder and uploaded to the store, so both download routes can be checked against
        // one value.
        String name = "dl-" + System.nanoTime() + ".txt";
        Files.write(Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "outside-servers")).resolve(name), "file".getBytes(StandardCharsets.UTF_8));
        String key = fileManager.uploadFile(name, new ByteArrayInputStream("file".getBytes(StandardCharsets.UTF_8)));
        assertThat(download(key).getBody()).asString(StandardCharsets.UTF_8).isEqualTo("file");
        assertThat(download(imageUrlPrefix + name).getBody()).asString(StandardCharsets.UTF_8).isEqualTo("file");
        // This address points at this very service with a key that still exists, so the 404 comes
        // from the address itself and not from a missing file.
        assertThat(download("http://127.0.0.1:" + port + API + "/common/download?fileName=a.txt&key=" + key).getStatusCodeValue()).isEqualTo(404);
        fileManager.deleteFile(key);
        // After deleteFile the same key must answer 404.
        assertThat(download(key).getStatusCodeValue()).isEqualTo(404);
    }

    private ResponseEntity<byte[]> download(String key) {
        // The key goes in as a URI template variable instead of being concatenated into the query
        // string.
        return rest.exchange(API + "/common/download?fileName=a.txt&key={key}", HttpMethod.GET, new HttpEntity<>(userHeaders()), byte[].class, key);
    }

    @Test
    void imageCountOfMoreThanOnePageOfBillsSumsEveryPage() {
        // 301 bills of tenant 7 and scan user 41, each with image_count 1, so the sum over every
        // page must be 301.
        for (int i = 0; i < 301; i++) {
            bos(HttpMethod.POST, "/salesBill/entities", "{\"tenant_id\":7,\"bill_code\":\"JOB1N" + i
                    + "\",\"bill_type_code\":\"salesBill\",\"scan_user_id\":41,\"bill_data_status\":0,\"image_count\":1}");
        }
        HttpHeaders headers = userHeaders();
        // User 41 matches the bills' scan_user_id.
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":41,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"n\",\"roles\":[{\"id\":5}]}"));
        assertThat(JSON.parseObject(rest.exchange(API + "/baseBill/countInfo", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody())
                .getJSONObject("result").getIntValue("imageCount")).isEqualTo(301);
    }

    @Test
    void personalTicketIsDeleted() {
        // Setting isPublic to 0 and dropping the empty billCode field makes an image that belongs
        // to no bill.
        long imageId = call(HttpMethod.POST, "/image", "{\"entities\":[" + image("", "a.png").replace("\"isPublic\":1", "\"isPublic\":0").replace("\"billCode\":\"\",", "") + "]}")
                .getJSONArray("result").getLongValue(0);
        // formData is escaped twice: once for the Java literal and once because it is a JSON
        // string inside the JSON body.
        call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId + ",\"ticketCode\":\"ticketInvoice\","
                + "\"formData\":\"{\\\"invoice_no\\\":\\\"J3P00001\\\"}\"}");
        // The ticket id is read from the invoice row on the image. The expected message reports
        // one ticket chosen and one deleted.
        assertThat(call(HttpMethod.POST, "/ticket/deletePersonTicketList", "{\"ticketCode\":\"ticketInvoice\",\"ticketIds\":["
                + invoiceOn(imageId).getLongValue("id") + "]}").getString("message")).isEqualTo("共勾选1条，其中1条删除成功");
    }

    /** A special VAT invoice (invoice_type s) saved on an image of a bill. */
    private void specialInvoice(long imageId, String billCode, String invoiceNo) {
        // Same escaping as in personalTicketIsDeleted. invoice_type s goes inside formData, next
        // to the invoice number and the drawing date.
        call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId + ",\"ticketCode\":\"ticketInvoice\",\"billCode\":\"" + billCode
                + "\",\"formData\":\"{\\\"invoice_type\\\":\\\"s\\\",\\\"invoice_no\\\":\\\"" + invoiceNo + "\\\",\\\"paper_drew_date\\\":\\\"20240105\\\"}\"}");
    }

    @Test
    void specialInvoiceIsSentToVerification() {
        // A tenant 7 config row turns on verification for ticketInvoice_s, mapping invoice_no to
        // invoiceNo.
        JSONObject row = new JSONObject();
        row.put("dict_code", "ticket_check_content");
        row.put("enable", 1);
        row.put("tenant", 7);
        row.put("dict_value", "[{'itemCode':'ticketInvoice_s','checkVerify':true,'verifyFields':\"[{'orgField':'invoice_no','sourField':'invoiceNo'}]\"}]");
        String rowId = bos(HttpMethod.POST, "/configDictionary/entities", row.toJSONString()).getString("result");
        long imageId = call(HttpMethod.POST, "/image", "{\"entities\":[" + image("JOB3V", "a.png") + "]}").getJSONArray("result").getLongValue(0);
        specialInvoice(imageId, "JOB3V", "10000009");
        assertThat(call(HttpMethod.POST, "/ticket/sendVerify", "{\"ticketId\":" + invoiceOn(imageId).getLongValue("id") + "}").getString("code")).isEqualTo("1");
        // The config row is deleted right after sendVerify, before the ticket is read back, so it
        // exists only while the send runs.
        bos(HttpMethod.DELETE, "/configDictionary/entities/" + rowId, null);
        JSONObject ticket = invoiceOn(imageId);
        // A check_status of "1" and a non-empty check_task_id are expected once the ticket has
        // been sent.
        assertThat(ticket.getString("check_status")).isEqualTo("1");
        assertThat(ticket.getString("check_task_id")).isNotEmpty();
    }

    /**
     * Each of the two images gets its own special invoice, and the single bill must still commit.
     */
    @Test
    void billWithTwoSpecialInvoicesIsCommitted() {
        long first = call(HttpMethod.POST, "/image", "{\"entities\":[" + image("JOB1S", "a.png") + "]}").getJSONArray("result").getLongValue(0);
        long second = call(HttpMethod.POST, "/image/insert", "{\"billCode\":\"JOB1S\",\"entities\":[" + image("JOB1S", "b.png") + "]}")
                .getJSONArray("result").getLongValue(0);
        specialInvoice(first, "JOB1S", "10000011");
        specialInvoice(second, "JOB1S", "10000012");
        assertThat(call(HttpMethod.POST, "/baseBill/commit", "{\"entities\":[{\"billCode\":\"JOB1S\"}]}")
                .getJSONObject("result").getIntValue("successfulCount")).isEqualTo(1);
    }

    @Test
    void savedTicketIsShownOnItsImage() {
        long[] ids = bill("JOB3", "10000004");
        // The detail must list the ticketInvoice code and give an image URL that begins with the
        // API path of that image plus .png.
        JSONObject detail = call(HttpMethod.GET, "/ticket/getTicketDetail?imageId=" + ids[1], null).getJSONObject("result");
        assertThat(detail.getJSONArray("ticketList").toJSONString()).contains("ticketInvoice");
        assertThat(detail.getString("imageUrl")).startsWith(API + "/image/" + ids[1] + ".png");
    }

    @Test
    void exportWritesItsFileAndTellsTheUserWhere() throws Exception {
        bill("JOB5", "10000005");
        // Exports the sales-bill scan page. The file link arrives later by notification, with any
        // title.
        assertThat(call(HttpMethod.POST, "/export/salesBill/scan", "{}").getString("code")).isEqualTo("1");
        ArgumentCaptor<String> content = ArgumentCaptor.forClass(String.class);
        verify(notificationUtils, timeout(20000)).sendSingleMessage(eq(7L), anyList(), anyString(), content.capture());
        String url = content.getValue().replaceAll(".*href=\"([^\"]+)\".*", "$1");
        byte[] file = new RestTemplate().getForObject(url, byte[].class);
        // EasyExcel returns each row as a map from column index to cell text; the rows only need
        // to mention JOB5.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(file)).sheet().doReadSync();
        assertThat(rows.toString()).contains("JOB5");
    }

    @Test
    void staticSvgAndTheReUploadTemplateAreServed() {
        // The svg is served from the root, without the API prefix.
        assertThat(rest.getForObject("/blank.svg", String.class)).startsWith("<svg");
        byte[] template = rest.getForObject(API + "/baseBill/downloadExcel", byte[].class);
        // headRowNumber(0) reads the header row as data, so row 0, cell 0 is the template's first
        // column title.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(template)).sheet().headRowNumber(0).doReadSync();
        assertThat(rows.get(0).get(0)).isEqualTo("billCode");
    }

    @Test
    void savedBillImageIsNoticedOnItsBillTopic() throws Exception {
        // Connects over SockJS with the websocket transport and decodes payloads with Jackson into
        // a Map, waiting up to 10 seconds for the session.
        WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new MappingJackson2MessageConverter());
        StompSession session = client.connect("ws://localhost:" + port + "/websocket", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        BlockingQueue<Object> notices = new LinkedBlockingQueue<>();
        session.subscribe("/topic/bill/JOB7", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                notices.add(payload);
            }
        });
        // The pause gives the subscription time to register before the image is saved, otherwise
        // the notice could be sent before anyone listens.
        Thread.sleep(500);
        call(HttpMethod.POST, "/image", "{\"entities\":[" + image("JOB7", "a.png") + "]}");
        // Waits up to 20 seconds for one frame on the bill's topic.
        assertThat(notices.poll(20, TimeUnit.SECONDS)).isInstanceOf(Map.class);
        session.disconnect();
    }

    @Test
    void rejectedMessageIsListedAmongDeadLetters(@Autowired RabbitTemplate rabbitTemplate,
                                                 @Autowired GetDeadLetterMessageListProcess deadLetters) throws Exception {
        // Both queues are purged so that this is the only message. The message is published with
        // the queue name as routing key, fetched without auto-ack, and rejected without requeue,
        // which hands it to the broker's dead-lettering.
        rabbitTemplate.execute(channel -> {
            channel.queuePurge("syncBillTicketOrgIdQueue");
            channel.queuePurge("imageDeadLetterQueue");
            channel.basicPublish("directExchange", "syncBillTicketOrgIdQueue", null, "{\"billCode\":\"JOB7D\"}".getBytes());
            channel.basicReject(channel.basicGet("syncBillTicketOrgIdQueue", false).getEnvelope().getDeliveryTag(), false);
            return null;
        });
        // Gives the broker time to move the rejected message before the list is read.
        Thread.sleep(500);
        // The list must hold exactly the published body and nothing else.
        assertThat(deadLetters.execute(new BaseRequest()).getResult().getList()).extracting(MqMessageEntity::getMessage)
                .containsExactly("{\"billCode\":\"JOB7D\"}");
    }

    @Test
    void ticketHittingAnExceptionRuleHoldsItsBillBackFromCommit() {
        // The rule ties invoice number J8RULE01 of tenant "7" in scene check_ticket_exce to an
        // amount message. It is posted to the rules endpoint before the bill is built, so saving
        // the ticket already sees it.
        String rule = "[{\"sceneCode\":\"check_ticket_exce\",\"useID\":\"7\",\"when\":{\"invoice_no\":\"J8RULE01\"},\"then\":{\"amount\":\"金额超限;\"}}]";
        new RestTemplate().postForObject(outsideTokenUrl.replace("/paas/token", "/data/rules"),
                new HttpEntity<>(rule, jsonHeaders()), String.class);
        bill("JOB8", "J8RULE01");
        // The bill must be flagged is_exception 1, and its commit must count no success.
        assertThat(billMap("JOB8").getIntValue("is_exception")).isEqualTo(1);
        assertThat(call(HttpMethod.POST, "/baseBill/commit", "{\"entities\":[{\"billCode\":\"JOB8\"}]}")
                .getJSONObject("result").getIntValue("successfulCount")).isZero();
    }

    @Test
    void ticketExceptionIsListedForItsImage() {
        String rule = "[{\"sceneCode\":\"check_ticket_exce\",\"useID\":\"7\",\"when\":{\"invoice_no\":\"J8RULE02\"},\"then\":{\"amount\":\"金额超限;\"}}]";
        new RestTemplate().postForObject(outsideTokenUrl.replace("/paas/token", "/data/rules"), new HttpEntity<>(rule, jsonHeaders()), String.class);
        long[] ids = bill("JOB8W", "J8RULE02");
        // The rule text ends with a semicolon, yet the single listed message is expected without
        // it; imageType 99 is asked for the second image, which bill() saves the invoice on.
        assertThat(call(HttpMethod.GET, "/ticket/getExceAndWarnInfo?imageType=99&imageId=" + ids[1], null).getJSONArray("result")).containsExactly("金额超限");
    }

    /**
     * JSON content type only, with no user header, for the posts that register rules.
     */
    private static HttpHeaders jsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }
}
