/*
 * Drives the image service end to end over HTTP, STOMP and RabbitMQ against the server started on
 * a random port. Each test first seeds bill and image rows, through the entity endpoints under
 * /bos or the image upload API. It then calls the bill, image, share-view and billData endpoints
 * and checks the JSON result or message. Requests go through call, which always sends JSON plus a
 * user-info header for user 20001 of tenant 10001; tests that act as another tenant build their
 * own headers. The PDF conversion tests flip private fields of the initiate beans, restore them in
 * a finally block, and read the file platform's callbacks back from queues through received.
 */
package com.calnelor.elephant.image.controller.billdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.ImageApplication;
import com.calnelor.elephant.image.core.business.application.collect.task.compare.initiate.ComparePdfTransFormTaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.initiate.PdfTransFormTaskInitiate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Same configuration as ImageApplicationTest, so both run on one cached context.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BillJobsTest {

    /**
     * Prefix of the service's own API; the entity-engine (/bos), share-view (/view) and /common
     * paths are called without it.
     */
    private static final String PATH = "/api/image-service-saas/v1";

    /**
     * Bound to the random port, so relative paths reach this server; calls to the gateway pass an
     * absolute URL instead.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Used to plant share-view keys that the /view endpoints look up, each set with a lifetime
     * argument of 600.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Reads queue message counts and purges queues, so a later receive sees only what the current
     * test caused.
     */
    @Autowired
    private AmqpAdmin amqpAdmin;

    /**
     * Pulls messages off queues in received, each wait bounded by its timeout.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * newerChannelUpload unwraps this bean and its compare twin below, then rewrites their private
     * channel and callback fields for the length of one upload.
     */
    @Autowired
    private PdfTransFormTaskInitiate pdfTransForm;

    @Autowired
    private ComparePdfTransFormTaskInitiate comparePdfTransForm;

    /**
     * Its private tenantCode map is filled by reflection so that a made-up tenant id resolves to a
     * tenant code.
     */
    @Autowired
    private BeanDispatcher beanDispatcher;

    /**
     * Base URL of the tenant gateway; tests post orgs and users to its /data endpoints so that the
     * service finds them there.
     */
    @Value("${xforce.tenant.gateway}")
    private String gateway;

    /**
     * Needed for the websocket URL and for the conversion callback URL, both of which must point
     * back at this server.
     */
    @LocalServerPort
    private int port;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own code; prefixes
     * such as O, S, C and NONE derive second codes that are sure to differ from it.
     */
    private final String billCode = "BJT" + System.nanoTime();

    @Test
    void twoImagesComeIntoABillWhoseCommitWaitsForRecognition() throws IOException {
        insertTwoImages();
        // The detail counts the two images that insertTwoImages just uploaded.
        assertEquals(2, call(HttpMethod.GET, PATH + "/baseBill/getBaseBillDetail?billCode=" + billCode, null)
                .getJSONObject("result").getIntValue("imageTotalCount"));

        JSONObject commit = call(HttpMethod.POST, PATH + "/baseBill/commit", "{\"entities\":[{\"billCode\":\"" + billCode + "\"}]}")
                .getJSONObject("result");
        // Commit still answers a result, but with zero successes, because the uploaded images have
        // not been computed yet; the message names the bill and ends with a newline.
        assertEquals(0, commit.getIntValue("successfulCount"));
        assertEquals(billCode + "下的影像未完成计算\n", commit.getString("message"));
        // An empty entities list is rejected with a message instead of a result.
        assertEquals("entities不能为空", call(HttpMethod.POST, PATH + "/baseBill/commit", "{\"entities\":[]}").getString("message"));
    }

    @Test
    void downloadOfABillIsSentToTheMessageCentre() throws IOException {
        insertTwoImages();
        // Download does not return the file but answers at once with a message pointing to the
        // message centre; a body without billCode is rejected.
        assertEquals("下载中，请到消息中心查看最终的下载文件",
                call(HttpMethod.POST, PATH + "/baseBill/downloadImage", "{\"billCode\":\"" + billCode + "\"}").getString("message"));
        assertEquals("单据号不能为空", call(HttpMethod.POST, PATH + "/baseBill/downloadImage", "{}").getString("message"));
    }

    @Test
    void shareViewShowsTheBillItsKeyNames() throws IOException {
        insertTwoImages();
        String key = "view-" + billCode;
        // The key's JSON names tenant 10001, tenant code demo and this bill as requestNo.
        redisUtils.set(key, "{\"tenantId\":10001,\"tenantCode\":\"demo\",\"requestNo\":\"" + billCode + "\"}", 600);
        // The billCode parameter "any" names no bill, yet the count is still 2, so the key's
        // requestNo, not the parameter, decides which bill is counted.
        assertEquals(2, call(HttpMethod.GET, "/view/bill/image/count?billCode=any&keyCode=" + key, null)
                .getJSONObject("result").getIntValue("all"));
        // Without a bill code the count is of the bill the key names.
        assertEquals(2, call(HttpMethod.GET, "/view/bill/image/count?keyCode=" + key, null).getJSONObject("result").getIntValue("all"));
        // A request with no keyCode at all asks for the credential.
        assertEquals("请携带调阅凭证", call(HttpMethod.GET, "/view/bill/image/count?billCode=any", null).getString("message"));
        // A keyCode that is not in Redis is answered as expired.
        assertEquals("调阅凭证已过期，请重新申请",
                call(HttpMethod.GET, "/view/bill/image/count?billCode=any&keyCode=none-" + billCode, null).getString("message"));
    }

    // The share view's entity queries answer rows of the key's tenant and bill; other rows are as missing.
    @Test
    void shareViewEntitiesAreThoseOfTheBillItsKeyNames() {
        String key = "view-" + billCode;
        redisUtils.set(key, "{\"tenantId\":10001,\"tenantCode\":\"demo\",\"requestNo\":\"" + billCode + "\"}", 600);
        String bill = "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":10001}";
        // Three salesBill rows are made: this bill, one with another bill code of the same tenant,
        // and one where 10001 becomes 10002 so the tenant differs.
        long own = call(HttpMethod.POST, "/bos/salesBill/entities", bill).getLongValue("result");
        long otherBill = call(HttpMethod.POST, "/bos/salesBill/entities", bill.replace(billCode, "O" + billCode)).getLongValue("result");
        long otherTenant = call(HttpMethod.POST, "/bos/salesBill/entities", bill.replace("10001", "10002")).getLongValue("result");
        // The query's "in" condition matches both bill codes, and the other-tenant row carries
        // this bill's code too; the view still returns only the own row.
        String query = "{\"conditions\":{\"fields\":[{\"code\":\"bill_code\",\"operation\":\"in\",\"value\":[\"" + billCode + "\",\"O" + billCode + "\"]}]}}";
        assertEquals(List.of(own), call(HttpMethod.POST, "/view/bill/bos/salesBill/entities/query?keyCode=" + key, query).getJSONObject("result")
                .getJSONArray("rows").stream().map(row -> ((JSONObject) row).getLongValue("id")).collect(Collectors.toList()));
        assertEquals(own, call(HttpMethod.GET, "/view/bill/bos/salesBill/entities/" + own + "?keyCode=" + key, null).getJSONObject("result").getLongValue("id"));
        // Rows outside the key's bill or tenant come back with code -1, the same as missing rows.
        assertEquals("-1", call(HttpMethod.GET, "/view/bill/bos/salesBill/entities/" + otherBill + "?keyCode=" + key, null).getString("code"));
        assertEquals("-1", call(HttpMethod.GET, "/view/bill/bos/salesBill/entities/" + otherTenant + "?keyCode=" + key, null).getString("code"));
    }

    // Splitting a bill at an attachment that has no ticket rows makes the new bill.
    @Test
    void aBillIsSplitAtAnAttachmentWithoutTickets() {
        call(HttpMethod.POST, "/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":10001}");
        // Shared prefix of both image rows: same bill and tenant, rec_status 2 and status 1; each
        // call appends its own image_type and file_order.
        String image = "{\"bill_code\":\"" + billCode + "\",\"tenant_id\":10001,\"tenant_code\":\"demo\",\"rec_status\":2,\"status\":1,";
        call(HttpMethod.POST, "/bos/image/entities", image + "\"image_type\":1,\"file_order\":\"1\"}");
        // The split point is the second image, the one of image_type 99; no ticket rows are made
        // for it.
        long attach = call(HttpMethod.POST, "/bos/image/entities", image + "\"image_type\":99,\"file_order\":\"2\"}").getLongValue("result");
        // The new bill code S plus the bill code keeps the split-off bill distinct from the source
        // bill.
        assertEquals("成功", call(HttpMethod.POST, PATH + "/baseBill/split", "{\"imageId\":" + attach + ",\"billCode\":\"S" + billCode
                + "\",\"billTypeCode\":\"salesBill\"}").getString("message"));
    }

    @Test
    void personalImageIsHookedToABill() throws IOException {
        // The first uploaded image's id serves as the parent under which the personal image is
        // hooked.
        long parent = insertTwoImages();
        String image = "{\"imageCategory\":1,\"imageSource\":\"1\",\"fileUrl\":\"a.png\",\"fileUrlHandle\":\"a.png\",\"fileType\":1,\"fileTypeHandle\":\".png\"}";
        // With isPublic 0 the image is stored for the user rather than for a bill; the result
        // array holds the new id.
        long personal = call(HttpMethod.POST, PATH + "/image/person", "{\"isPublic\":0,\"entities\":[" + image + "]}")
                .getJSONArray("result").getLongValue(0);
        String hook = "{\"billCode\":\"" + billCode + "\",\"parentImageId\":" + parent + ",\"imageIds\":[" + personal + "]}";
        assertEquals("认领成功", call(HttpMethod.POST, PATH + "/baseBill/hookTicket", hook).getString("message"));
        // Hooking brings the bill from two images to three.
        assertEquals(3, call(HttpMethod.GET, PATH + "/baseBill/getBaseBillDetail?billCode=" + billCode, null)
                .getJSONObject("result").getIntValue("imageTotalCount"));
        // Every image of the bill, the personal one too, was sent for recognition (rec status 1).
        assertTrue(call(HttpMethod.GET, PATH + "/image?pageNo=1&pageSize=10&billCode=" + billCode, null).getJSONObject("result")
                .getJSONArray("list").stream().allMatch(row -> ((JSONObject) row).getIntValue("recStatus") == 1));
        // The same hook aimed at a bill code that was never created is refused with a message.
        assertEquals("单据对象不存在", call(HttpMethod.POST, PATH + "/baseBill/hookTicket", hook.replace(billCode, "NONE" + billCode)).getString("message"));
    }

    @Test
    void savedBillImageIsNoticedOnItsBillTopicAndUserCountsAnswerOnTheUserTopic() throws Exception {
        // SockJS over a plain websocket transport, with the Jackson converter so that frames can
        // be read into the Map that getPayloadType asks for.
        WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        client.setMessageConverter(new MappingJackson2MessageConverter());
        // The connect future is awaited for up to 10 seconds; the empty session handler ignores
        // session events.
        StompSession session = client.connect("ws://localhost:" + port + "/websocket", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        // One queue serves both subscriptions, so each poll takes whichever notice arrived next.
        BlockingQueue<Object> notices = new LinkedBlockingQueue<>();
        StompFrameHandler handler = new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Map.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                notices.add(payload);
            }
        };
        session.subscribe("/topic/bill/" + billCode, handler);
        // Subscribing returns before the server has registered the subscription; the pause lets
        // that happen, so the save's notice is not published before anyone listens.
        Thread.sleep(500);
        // A public image saved with this bill code and entity code is what triggers the notice on
        // the bill's topic.
        call(HttpMethod.POST, PATH + "/image", "{\"entities\":[{\"imageCategory\":1,\"imageSource\":\"1\",\"fileUrl\":\"a.png\",\"fileUrlHandle\":\"a.png\","
                + "\"fileType\":1,\"fileTypeHandle\":\".png\",\"isPublic\":1,\"batchNo\":\"1\",\"billCode\":\"" + billCode + "\",\"billEntityCode\":\"salesBill\"}]}");
        // Waits up to 20 seconds; poll returns null on timeout, which fails the instanceof check.
        assertTrue(notices.poll(20, TimeUnit.SECONDS) instanceof Map);
        // A user asks for its recognition counts over STOMP; they come on its user topic.
        session.subscribe("/topic/user/20001", handler);
        Thread.sleep(500);
        // The user id 20001 in the destination matches the user in the default headers, and the
        // request carries no payload.
        session.send("/userRecStatus/20001", null);
        assertTrue(notices.poll(20, TimeUnit.SECONDS) instanceof Map);
        session.disconnect();
    }

    @Test
    void uploadedPdfIsDownloadedAsItsSourceFile() {
        // A minimal PDF text; since it is uploaded base64-encoded, comparing the downloaded bytes
        // as UTF-8 text checks a byte-exact round trip.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
        long id = call(HttpMethod.POST, PATH + "/image/upload", "{\"systemOrig\":\"1\",\"uploadImageDTOList\":[{\"fileStream\":\""
                + Base64.getEncoder().encodeToString(pdf.getBytes(StandardCharsets.UTF_8)) + "\",\"fileType\":\".pdf\",\"fileName\":\"a\"}]}")
                .getJSONArray("result").getLongValue(0);
        // Read as byte[] through rest directly, because call would try to parse the file as JSON.
        byte[] file = rest.exchange(PATH + "/image/downloadImageFile?imageId=" + id, HttpMethod.GET, new HttpEntity<>(headers()), byte[].class).getBody();
        assertEquals(pdf, new String(file, StandardCharsets.UTF_8));
    }

    @Test
    void legacyBillDataCrud() {
        // One full legacy row; packageCode is the field the last assertion removes.
        String row = "{\"tenantId\":10001,\"imageId\":11,\"batchNo\":\"B1\",\"billCode\":\"" + billCode + "\",\"billAmount\":113.00,"
                + "\"sellerTaxNo\":\"91310000MA1FL00028\",\"sellerName\":\"销方\",\"purchaserTaxNo\":\"91310000MA1FL00010\",\"purchaserName\":\"购方\","
                + "\"billCreateUser\":\"U001\",\"billCreateTime\":1704160800000,\"scanUserId\":20001,\"scanUserName\":\"U001\",\"packageCode\":\"SF001\","
                + "\"logisticsStatus\":1,\"logisticsTime\":1704160800000,\"signStatus\":1,\"signTime\":1704164400000,\"isSecret\":0,\"backType\":0,"
                + "\"backReason\":\"无\",\"billDataStatus\":0,\"billDataTime\":1704164400000,\"verifyStatus\":0,\"verifyTime\":1704164400000,"
                + "\"ticketCount\":2,\"imageCount\":2,\"exceptionCount\":0,\"warningCount\":0}";
        long id = call(HttpMethod.POST, PATH + "/billData", "{\"entities\":[" + row + "]}").getJSONArray("result").getLongValue(0);
        // The update sends only the id and signStatus 2.
        call(HttpMethod.PUT, PATH + "/billData", "{\"entities\":[{\"billDataId\":" + id + ",\"signStatus\":2}]}");
        JSONObject detail = call(HttpMethod.GET, PATH + "/billData/" + id, null).getJSONObject("result");
        // The detail shows the new signStatus while billCode is untouched, so the update changed
        // only the field it sent.
        assertEquals(2, detail.getIntValue("signStatus"));
        assertEquals(billCode, detail.getString("billCode"));
        // call always sends a body, so DELETE carries an empty JSON object.
        assertEquals(true, call(HttpMethod.DELETE, PATH + "/billData/" + id, "{}").getBoolean("result"));
        // The replace removes the packageCode pair together with its trailing comma, so the JSON
        // stays valid and only the missing field is rejected.
        assertEquals("运单号不能为空",
                call(HttpMethod.POST, PATH + "/billData", "{\"entities\":[" + row.replace("\"packageCode\":\"SF001\",", "") + "]}").getString("message"));
    }

    @Test
    void aBillMadeByGetOrSaveIsCommittedAndSynced() {
        // The tenant's extension-field setting of bills names no mappings.
        call(HttpMethod.POST, "/bos/configDictionary/entities", "{\"tenant_id\":10001,\"dict_code\":\"ext_fields_receive_config\","
                + "\"dict_value\":\"[{\\\"entity\\\":\\\"bill\\\"}]\",\"enable\":1,\"is_default\":0}");
        // created true and an ext object with a remark go along with the new bill's code and type.
        String made = "{\"billCode\":\"" + billCode + "\",\"billTypeCode\":\"salesBill\",\"created\":true,\"ext\":{\"remark\":\"r\"}}";
        assertEquals("单据创建成功", call(HttpMethod.POST, PATH + "/baseBill/getOrSaveBill", made).getString("message"));
        // The count is taken before the commit because the queue may already hold messages from
        // other tests; only the increase of one is asserted.
        int synced = amqpAdmin.getQueueInfo("syncBillTicket").getMessageCount();
        assertEquals(1, call(HttpMethod.POST, PATH + "/baseBill/commit", "{\"entities\":[{\"billCode\":\"" + billCode + "\"}]}")
                .getJSONObject("result").getIntValue("successfulCount"));
        assertEquals(synced + 1, amqpAdmin.getQueueInfo("syncBillTicket").getMessageCount());
        // A bill without a code is rejected.
        assertEquals("单据号不能为空", call(HttpMethod.POST, PATH + "/baseBill/getOrSaveBill", "{\"billTypeCode\":\"salesBill\"}").getString("message"));
    }

    // A wilmar expense bill whose company takes expense bills and which has a ticket is not warned that it has none.
    @Test
    @SuppressWarnings("unchecked")
    void aWilmarExpenseBillWithATicketIsNotWarnedOfMissingTickets() {
        // A tenant id from nanoTime modulo 10^9 keeps this test's org, rows and tenant-code entry
        // apart from those of other runs.
        long tenant = System.nanoTime() % 1000000000L;
        ((Map<Long, String>) ReflectionTestUtils.getField(beanDispatcher, "tenantCode")).put(tenant, "wilmar");
        // One active org whose company number WLMR matches the start of the bill code below, with
        // an extension naming expensesBill as its bill entity code.
        rest.postForObject(gateway + "/data/orgs", List.of(Map.of("orgId", tenant, "tenantId", tenant, "status", 1, "companyNos", List.of("WLMR"),
                "extensions", List.of(Map.of("extensionKey", "billEntityCode", "extensionValue", "expensesBill")))), String.class);
        // The last seven digits of the tenant id, zero-padded: tenant 123456789 gives 3456789, so
        // the code is WLMR2024ABC3456789.
        String code = String.format("WLMR2024ABC%07d", tenant % 10000000);
        String row = "{\"tenant_id\":" + tenant + ",\"bill_code\":\"" + code + "\",\"calculate_status\":\"1\",";
        HttpHeaders headers = headers();
        // The header names this made-up tenant, whose code the dispatcher map now resolves.
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":20001,\"tenantId\":" + tenant + ",\"tenantCode\":\"wilmar\"}"));
        // The helper sends GET when the body is null and POST otherwise, always with this tenant's
        // headers.
        BiFunction<String, String, JSONObject> as = (path, body) -> JSON.parseObject(rest.exchange(path, body == null ? HttpMethod.GET : HttpMethod.POST,
                new HttpEntity<>(body, headers), String.class).getBody());
        // The expense bill waits for images (bill_data_status 0), and a ticket row of the same
        // bill and tenant follows.
        as.apply("/bos/expensesBill/entities", row + "\"bill_type_code\":\"expensesBill\",\"bill_data_status\":\"0\"}");
        as.apply("/bos/ticketInvoice/entities", row + "\"ticket_code\":\"ticketInvoice\"}");
        // On the scan page the first result entry carries the expected message for this bill
        // rather than a missing-ticket warning.
        assertEquals("生成流水号正常", as.apply(PATH + "/baseBill/getTicketList?pageCode=scan&billCodes=" + code, null)
                .getJSONArray("result").getJSONObject(0).getString("message"));
    }

    // A CQP user of one org, on a page with org query on, is shown only the bills of that org.
    @Test
    @SuppressWarnings("unchecked")
    void aCqpUserSeesOnlyTheBillsOfItsOrgWhereOrgQueryIsOn() {
        long tenant = System.nanoTime() % 1000000000L;
        ((Map<Long, String>) ReflectionTestUtils.getField(beanDispatcher, "tenantCode")).put(tenant, "CQP");
        // The org id equals the tenant id, and the user made next belongs only to that org.
        rest.postForObject(gateway + "/data/orgs", List.of(Map.of("orgId", tenant, "tenantId", tenant, "status", 1)), String.class);
        rest.postForObject(gateway + "/data/users", List.of(Map.of("id", tenant, "tenantId", tenant, "username", "cqp", "orgIds", List.of(tenant))), String.class);
        HttpHeaders headers = headers();
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":" + tenant + ",\"tenantId\":" + tenant + ",\"tenantCode\":\"CQP\"}"));
        // Unlike the helper in the previous test, this one always posts.
        BiFunction<String, String, JSONObject> as = (path, body) -> JSON.parseObject(rest.exchange(path, HttpMethod.POST,
                new HttpEntity<>(body, headers), String.class).getBody());
        // The dictionary value names page bill for the test's tenant code, written with single
        // quotes inside the JSON string.
        as.apply("/bos/configDictionary/entities", "{\"dict_code\":\"page_org_query_config\",\"tenant\":" + tenant + ",\"enable\":1,"
                + "\"dict_value\":\"[{'pageCode':'bill','tenantCodes':['CQP']}]\"}");
        as.apply("/bos/salesBill/entities", "{\"tenant_id\":" + tenant + ",\"bill_code\":\"" + billCode + "\",\"org_id\":" + tenant + "}");
        // The second bill sits in org 1, which the user does not belong to.
        as.apply("/bos/salesBill/entities", "{\"tenant_id\":" + tenant + ",\"bill_code\":\"O" + billCode + "\",\"org_id\":1}");
        // The query filters only by tenant, so dropping the second bill can only come from the
        // page's org setting.
        JSONObject found = as.apply("/bos/baseBill/entities/query?pageCode=bill",
                "{\"conditions\":{\"fields\":[{\"code\":\"tenant_id\",\"operation\":\"eq\",\"value\":[\"" + tenant + "\"]}]}}");
        assertEquals(List.of(billCode), found.getJSONObject("result").getJSONArray("rows").stream()
                .map(r -> ((JSONObject) r).getString("bill_code")).collect(Collectors.toList()));
    }

    @Test
    void anImageIsStreamedToItsOwnTenantOnly() throws IOException {
        long id = insertTwoImages();
        // The owning tenant, from the default headers, gets status 200.
        assertEquals(200, rest.exchange(PATH + "/image/" + id + "/stream", HttpMethod.GET, new HttpEntity<>(headers()), byte[].class).getStatusCodeValue());
        HttpHeaders other = headers();
        // Tenant 10002 asks for the same id and gets a body with the not-found message instead of
        // the image.
        other.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":20002,\"tenantId\":10002,\"tenantCode\":\"other\",\"username\":\"U002\"}"));
        assertTrue(rest.exchange(PATH + "/image/" + id + "/stream", HttpMethod.GET, new HttpEntity<>(other), String.class).getBody().contains("影像不存在"));
    }

    @Test
    void anImagesDetailKeepsItsFileType() throws IOException {
        long id = insertTwoImages();
        // The upload sent fileType .png, and the detail reports the same value.
        assertEquals(".png", call(HttpMethod.GET, PATH + "/image/" + id, null).getJSONObject("result").getString("fileType"));
    }

    @Test
    void aBillsImagePageComesFromTheImagePageProgramWithRootRelativeLinks() {
        // No bill is created first; the page still renders a heading with the code and a link to
        // /code from the server root.
        String page = rest.getForObject(PATH + "/baseBill/getBillImageDetail/" + billCode, String.class);
        assertTrue(page.contains("<h1>影像 " + billCode + "</h1>") && page.contains("href=\"/" + billCode + "\""), page);
        // The compare path renders the same kind of page for its own code.
        assertTrue(rest.getForObject(PATH + "/compare/baseBill/getBillImageDetail/C" + billCode, String.class).contains("<h1>影像 C" + billCode));
    }

    // On the file platform's channel a bill's PDF comes back as its two pages; a file that is no PDF is a failed conversion.
    @Test
    void aBillsPdfIsConvertedPageByPageOnTheNewerChannel() {
        // The bill row must exist before insertBillImage can attach images to it.
        call(HttpMethod.POST, "/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":10001}");
        // The callback lists two details, one for each page of the PDF.
        assertEquals(2, newerChannelUpload(pdfTransForm, "/image/insertBillImage", "imagePdfTransFormCallbackQueue").getJSONArray("details").size());
        // Of the bill's two stored images, one has rec status 1 and one has 2; sorting keeps the
        // check independent of row order.
        assertEquals("[1, 2]", call(HttpMethod.GET, PATH + "/image?pageNo=1&pageSize=10&billCode=" + billCode, null).getJSONObject("result")
                .getJSONArray("list").stream().map(row -> ((JSONObject) row).getIntValue("recStatus")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void aCompareBillsPdfIsConvertedPageByPageOnTheNewerChannel() {
        // The compare bill is made through its own entity, with tenant code and status fields of
        // its own.
        call(HttpMethod.POST, "/bos/compareBaseBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"compareBaseBill\",\"tenant_id\":10001,"
                + "\"tenant_code\":\"demo\",\"bill_data_status\":\"0\",\"is_public\":\"2\"}");
        assertEquals(2, newerChannelUpload(comparePdfTransForm, "/compare/image/insertBillImage", "compareImagePdfTransFormCallbackQueue")
                .getJSONArray("details").size());
        // Compare images are read through the entity query, whose rows use the snake_case
        // rec_status.
        assertEquals("[1, 2]", call(HttpMethod.POST, "/bos/compareImage/entities/query", "{\"conditions\":{\"fields\":[{\"code\":\"bill_code\","
                + "\"operation\":\"eq\",\"value\":[\"" + billCode + "\"]}]},\"pageNo\":1,\"pageSize\":10}").getJSONObject("result").getJSONArray("rows")
                .stream().map(row -> ((JSONObject) row).getIntValue("rec_status")).sorted().collect(Collectors.toList()).toString());
    }

    // The logged conversion call, posted as imageApiLogQueue has it, converts the file again.
    @Test
    void aLoggedFilePlatformConversionIsRetried() {
        call(HttpMethod.POST, "/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":10001}");
        // Purged first so that received finds this upload's log entry, not an older one.
        amqpAdmin.purgeQueue("imageApiLogQueue", false);
        JSONObject pages = newerChannelUpload(pdfTransForm, "/image/insertBillImage", "imagePdfTransFormCallbackQueue");
        // The log entry whose params hold this upload's fcsCustomData identifies the call to
        // retry.
        JSONObject logged = received("imageApiLogQueue", "params", "\"fcsCustomData\":\"" + pages.getString("fcsCustomData") + "\"");
        assertEquals("重试成功!", call(HttpMethod.POST, "/common/retryLogApi", logged.toJSONString()).getString("message"));
        // The retry's callback carries the same fcsCustomData and again lists two pages.
        assertEquals(2, received("imagePdfTransFormCallbackQueue", "fcsCustomData", pages.getString("fcsCustomData")).getJSONArray("details").size());
    }

    // Uploads a two-page PDF and a file that is no PDF with the newer channel (xforce.newTransform.all) switched on and its
    // callback at this test's port; answers what the file platform posted to the callback queue.
    private JSONObject newerChannelUpload(Object initiate, String path, String queue) {
        // Unwraps any Spring proxy so that the fields are set on the real bean that does the work.
        Object target = AopTestUtils.getUltimateTargetObject(initiate);
        // Kept so that the finally block can put the original value back.
        Object callbackUrl = ReflectionTestUtils.getField(target, "callbackUrl");
        ReflectionTestUtils.setField(target, "newTransformAll", true);
        // The URL keeps the {taskType} and {tenantCode} placeholders but points at this test
        // server's callback endpoint.
        ReflectionTestUtils.setField(target, "callbackUrl", "http://127.0.0.1:" + port + PATH + "/task/{taskType}/callback?tenantCode={tenantCode}");
        // Purged before the upload so that only this upload's callback can be read afterwards.
        amqpAdmin.purgeQueue(queue, false);
        // The beans live in the shared cached context, so the finally block restores them even
        // when the upload throws.
        try {
            // Two Page objects of 90 by 60 under a Pages node with Count 2.
            String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 90 60] >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 90 60] >> endobj\n"
                    + "trailer << /Root 1 0 R >>\n%%EOF\n";
            String file = "{\"fileStream\":\"%s\",\"fileType\":\".pdf\",\"fileName\":\"f\"}";
            // Two entries: the real PDF, then the text "no pdf" labelled .pdf, which is the one
            // that fails to convert.
            call(HttpMethod.POST, PATH + path, "{\"billCode\":\"" + billCode + "\",\"isPublic\":\"2\",\"insertImageDTOList\":["
                    + String.format(file, Base64.getEncoder().encodeToString(pdf.getBytes(StandardCharsets.UTF_8))) + ","
                    + String.format(file, Base64.getEncoder().encodeToString("no pdf".getBytes(StandardCharsets.UTF_8))) + "]}");
        } finally {
            ReflectionTestUtils.setField(target, "newTransformAll", false);
            ReflectionTestUtils.setField(target, "callbackUrl", callbackUrl);
        }
        // An empty search text matches any message that has a convertId field, so the first such
        // callback is returned.
        return received(queue, "convertId", "");
    }

    // The first message on the queue (a JSON object, or a JSON text of one) whose field holds the text.
    private JSONObject received(String queue, String field, String text) {
        // Each receive waits up to 15000 ms; messages that don't match are consumed and dropped,
        // and a null receive ends the loop with the AssertionError.
        for (Message message; (message = rabbitTemplate.receive(queue, 15000)) != null; ) {
            Object body = JSON.parse(new String(message.getBody(), StandardCharsets.UTF_8));
            // Some producers send the JSON object itself as a JSON string; parse gives a String
            // then, and it is parsed once more.
            JSONObject json = body instanceof String ? JSON.parseObject((String) body) : (JSONObject) body;
            // A message without the field is skipped rather than failing on null.
            if (json.getString(field) != null && json.getString(field).contains(text)) {
                return json;
            }
        }
        throw new AssertionError("nothing on " + queue);
    }

    // The bill comes from its sending system through the entity engine, waiting for images (status 0).
    private long insertTwoImages() throws IOException {
        // The row is made ready to take images, with calculate_status 1 and bill_data_status 0.
        call(HttpMethod.POST, "/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\","
                + "\"tenant_id\":10001,\"tenant_code\":\"demo\",\"is_public\":2,\"calculate_status\":\"1\",\"bill_data_status\":\"0\"}");
        // The same generated PNG is listed twice, giving the bill two images.
        String image = "{\"fileStream\":\"" + png() + "\",\"fileType\":\".png\",\"fileName\":\"page\"}";
        JSONObject inserted = call(HttpMethod.POST, PATH + "/image/insertBillImage",
                "{\"billCode\":\"" + billCode + "\",\"isPublic\":\"2\",\"insertImageDTOList\":[" + image + "," + image + "]}");
        assertEquals("上传成功!", inserted.getString("message"));
        assertEquals(2, inserted.getJSONArray("result").size());
        // Only the first image's id is returned; callers use it as the parent or as the image to
        // stream or read.
        return inserted.getJSONArray("result").getLongValue(0);
    }

    private static String png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 RGB image, all black because a new BufferedImage starts with zero pixels.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private JSONObject call(HttpMethod method, String path, String body) {
        // Every request carries the default headers; a null body suits GET, and the answer is
        // parsed as a JSON object, so this serves only endpoints that answer JSON.
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(body, headers()), String.class).getBody());
    }

    private static HttpHeaders headers() {
        // A new object on each call, so tests may override the user-info header without affecting
        // other requests.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Encoded with CompressionUtils: user 20001 of tenant 10001, tenant code demo, username
        // U001.
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":20001,\"tenantId\":10001,\"tenantCode\":\"demo\",\"userName\":\"张三\",\"username\":\"U001\"}"));
        return headers;
    }
}
