/*
 * Integration tests that start the whole image application on a random port and drive the compare
 * endpoints over HTTP, then check their effects by reading rows back through the generic entity
 * API or the database. Each test builds its own bills, images and tickets under unique codes taken
 * from System.nanoTime(), so tests do not depend on each other or on their order. Most calls go
 * through call(), which adds the compare path prefix and a user-info header for tenant 42. The
 * business-order tests at the end instead use a tenant made per instance and reach the gateway
 * directly. Requests that expect an error check only the returned message text.
 */
package com.calnelor.elephant.image.controller.compare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.image.ImageApplication;
import com.calnelor.elephant.image.core.business.application.collect.compare.service.SyncCompareService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Same configuration as ImageApplicationTest, so all run on one cached context.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CompareJobsTest {

    /**
     * Prefix that call() puts in front of each relative compare path; the entity API paths under
     * /bos and the gateway URLs are used without it.
     */
    private static final String PATH = "/api/image-service-saas/v1/compare";

    // A 1x1 PNG.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC";

    /**
     * Client bound to the random port, so relative paths such as /bos/... reach the running
     * application; absolute gateway URLs are sent as written.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Used only to write a log_bill row straight into the database, since no endpoint here creates
     * one.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Called directly to run a bill sync without going through an HTTP endpoint.
     */
    @Autowired
    private SyncCompareService syncCompareService;

    @Test
    void imagesGoIntoACompareBillAndMoveButNotToTheCover() {
        // An empty string adds no extra fields to the new bill.
        String billCode = newBill("");
        JSONArray ids = insertTwoImages(billCode);
        for (Object id : ids) {
            // Sets rec_status to 2 on each inserted image through the entity API before any move
            // is tried; the responses are not checked.
            rest.exchange("/bos/compareImage/entities/" + id, HttpMethod.PUT, new HttpEntity<>("{\"rec_status\":\"2\"}", headers()), String.class);
        }
        Object second = ids.get(1);
        // Order 1 is the cover slot, so moving an image there is refused with a message instead of
        // a result.
        assertEquals("不能移动影像到封面位置",
                call(HttpMethod.PUT, "/image/" + second + "/move", "{\"billCode\":\"" + billCode + "\",\"fileOrder\":1}").getString("message"));
        // With two images in the bill, order 2 is a valid slot and the move succeeds, while order
        // 3 lies past the last image and returns false.
        assertEquals(true, call(HttpMethod.PUT, "/image/" + second + "/move", "{\"billCode\":\"" + billCode + "\",\"fileOrder\":2}").getBoolean("result"));
        assertEquals(false, call(HttpMethod.PUT, "/image/" + second + "/move", "{\"billCode\":\"" + billCode + "\",\"fileOrder\":3}").getBoolean("result"));

        // Unhooking takes the image ids in "included"; the expected message is the plain success
        // text.
        assertEquals("成功", call(HttpMethod.POST, "/image/unhook", "{\"included\":[\"" + second + "\"],\"billCode\":\"" + billCode + "\"}").getString("message"));
        // A delete body with a bill code but no "included" ids fails validation.
        assertEquals("影像id不能为空", call(HttpMethod.DELETE, "/image", "{\"billCode\":\"" + billCode + "\"}").getString("message"));
    }

    @Test
    void coverIsSavedAndListedForTheBill() {
        // The cover is saved by URL alone, so no file bytes are uploaded here.
        String billCode = newBill("");
        String url = "http://127.0.0.1/cover.png";
        assertEquals(true, call(HttpMethod.POST, "/image/saveCoverImage", "{\"billEntityCode\":\"compareBaseBill\",\"entities\":[{\"billCode\":\"" + billCode
                + "\",\"fileUrl\":\"" + url + "\",\"fileUrlHandle\":\"" + url + "\",\"fileType\":1,\"fileTypeHandle\":\".png\",\"imageSource\":\"t\",\"isPublic\":0}]}").getBoolean("result"));
        // The list is read back by bill code and must hold exactly the one cover, with the handled
        // URL kept as sent.
        JSONArray covers = call(HttpMethod.GET, "/image/getCoverImageList?billCode=" + billCode, null).getJSONArray("result");
        assertEquals(1, covers.size());
        assertEquals(url, covers.getJSONObject(0).getString("fileUrlHandle"));
    }

    @Test
    void ticketsAreSavedOnAnImageAndDeleted() {
        String billCode = newBill("");
        Object imageId = insertTwoImages(billCode).get(0);
        // formData travels as a JSON string inside the JSON body, so its quotes are escaped twice:
        // each \\\" in the Java source becomes \" in the request, which the server unescapes into
        // the inner JSON object.
        String form = "{\\\"invoice_type\\\":\\\"s\\\",\\\"invoice_code\\\":\\\"3100231130\\\",\\\"invoice_no\\\":\\\"12345678\\\",\\\"amount_with_tax\\\":\\\"113.00\\\"}";
        assertEquals("保存成功", call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId
                + ",\"ticketCode\":\"compareTicketInvoice\",\"billCode\":\"" + billCode + "\",\"formData\":\"" + form + "\"}").getString("message"));
        // Leaving out imageId is rejected before anything is saved.
        assertEquals("影像ID【imageId】不能为空", call(HttpMethod.POST, "/ticket/saveTicketData",
                "{\"operateType\":1,\"ticketCode\":\"compareTicketInvoice\"}").getString("message"));

        // The saved ticket is found through the entity query API by image_id, without knowing its
        // id in advance.
        JSONObject query = JSON.parseObject(rest.postForObject("/bos/compareTicketInvoice/entities/query", new HttpEntity<>(
                "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"eq\",\"value\":[\"" + imageId + "\"]}]},\"pageNo\":1,\"pageSize\":5}", headers()), String.class));
        JSONObject ticket = query.getJSONObject("result").getJSONArray("rows").getJSONObject(0);
        assertEquals("12345678", ticket.getString("invoice_no"));
        // The ticket id taken from that query must load the same invoice number through the
        // compare ticket endpoint.
        assertEquals("12345678", call(HttpMethod.GET, "/ticket/getTicketData?ticketId=" + ticket.getString("id") + "&ticketCode=compareTicketInvoice", null)
                .getJSONObject("result").getString("invoice_no"));

        assertEquals("删除成功", call(HttpMethod.POST, "/ticket/deletePersonTicketList",
                "{\"ticketIds\":[" + ticket.getString("id") + "],\"ticketCode\":\"compareTicketInvoice\"}").getString("message"));
        // Calling the claim list without its isPublic parameter fails validation.
        assertEquals("影像是否公共扫描标识【isPublic】不能为空", call(HttpMethod.GET, "/ticket/getClaimTicketList", null).getString("message"));
    }

    @Test
    void aClearByAnotherTenantLeavesTheCompareTicket() {
        String billCode = newBill("");
        Object imageId = insertTwoImages(billCode).get(0);
        String form = "{\\\"invoice_type\\\":\\\"s\\\",\\\"invoice_no\\\":\\\"12345678\\\"}";
        call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId
                + ",\"ticketCode\":\"compareTicketInvoice\",\"billCode\":\"" + billCode + "\",\"formData\":\"" + form + "\"}");
        // A fresh header set is changed so that the clear runs as user 8 of tenant 43; the shared
        // headers() result stays on tenant 42.
        HttpHeaders other = headers();
        other.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":\"8\",\"tenantId\":\"43\",\"tenantCode\":\"other\",\"username\":\"bob\"}"));
        // The other tenant's clear reports 0 and, as the query below checks, the tenant-42 ticket
        // is still there.
        assertEquals(0, JSON.parseObject(rest.exchange(PATH + "/ticket/clearTicketData", HttpMethod.POST,
                new HttpEntity<>("{\"imageIds\":[" + imageId + "]}", other), String.class).getBody()).getIntValue("result"));
        JSONObject query = JSON.parseObject(rest.postForObject("/bos/compareTicketInvoice/entities/query", new HttpEntity<>(
                "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"eq\",\"value\":[\"" + imageId + "\"]}]},\"pageNo\":1,\"pageSize\":5}", headers()), String.class));
        assertEquals(1, query.getJSONObject("result").getJSONArray("rows").size());
    }

    @Test
    void onlyAVerifyBackBillIsDeletedAsBackBill() {
        String kept = newBill("");
        // A bill without back_type 2 cannot be deleted as a back bill.
        assertEquals("非校验岗退回单据不可删除", call(HttpMethod.POST, "/baseBill/backBillDelete", "{\"billCode\":\"" + kept + "\"}").getString("message"));
        // The extra text starts with a comma because newBill appends it inside the JSON object
        // after its last field.
        String back = newBill(",\"back_type\":\"2\"");
        insertTwoImages(back);
        assertEquals("成功", call(HttpMethod.POST, "/baseBill/backBillDelete", "{\"billCode\":\"" + back + "\"}").getString("message"));
        // Deleting the back bill also removes the images inserted for it, so the bill-code query
        // comes back empty.
        assertEquals(0, rows("compareImage", back).size());
        assertEquals("billCode不能为空!", call(HttpMethod.POST, "/baseBill/backBillDelete", "{}").getString("message"));
    }

    @Test
    void deletingImagesLeavesTheCompareTicketOfAnotherTenant() {
        Object own = insertTwoImages(newBill("")).get(0);
        // The own image gets a ticket under tenant 42, the user's tenant.
        post("/bos/compareTicketInvoice/entities", "{\"tenant_id\":42,\"image_id\":" + own + ",\"ticket_code\":\"compareTicketInvoice\"}");
        // The foreign image and its ticket are written with tenant_id 43 set in the body, while
        // the request itself still runs as tenant 42.
        String foreign = post("/bos/compareImage/entities", "{\"tenant_id\":43,\"file_type\":\".png\",\"is_public\":\"0\"}");
        post("/bos/compareTicketInvoice/entities", "{\"tenant_id\":43,\"image_id\":" + foreign + ",\"ticket_code\":\"compareTicketInvoice\"}");
        // Both image ids are sent for deletion; the call succeeds, yet only the tenant-42 ticket
        // is removed.
        assertEquals(true, call(HttpMethod.DELETE, "/image", "{\"included\":[\"" + own + "\",\"" + foreign + "\"]}").getBoolean("result"));
        // The remaining tickets are read through the compareTicket entity with an "in" filter on
        // both image ids.
        JSONArray left = JSON.parseObject(rest.postForObject("/bos/compareTicket/entities/query", new HttpEntity<>("{\"conditions\":{\"fields\":[{\"code\":\"image_id\","
                + "\"operation\":\"in\",\"value\":[\"" + own + "\",\"" + foreign + "\"]}]},\"pageNo\":1,\"pageSize\":5}", headers()), String.class)).getJSONObject("result").getJSONArray("rows");
        assertEquals(1, left.size());
        // post() returned the foreign id as a string, so it compares directly with the image_id
        // string of the row left behind.
        assertEquals(foreign, left.getJSONObject(0).getString("image_id"));
    }

    @Test
    void billImagesAreDownloadedByBillNumber() {
        String billCode = newBill("");
        insertTwoImages(billCode);
        // The download is only started here; the expected message points the user to the message
        // center, so no file is checked.
        assertEquals("下载中，请到消息中心查看最终的下载文件", call(HttpMethod.POST, "/baseBill/downloadImageByBillNo", "{\"billCodes\":[\"" + billCode + "\"]}").getString("message"));
        assertEquals("单据号不能为空", call(HttpMethod.POST, "/baseBill/downloadImageByBillNo", "{}").getString("message"));
    }

    @Test
    void aCompareImageIsStreamedToItsOwnTenantOnly() {
        // The first inserted image id is read as a long to build the stream URL.
        long id = insertTwoImages(newBill("")).getLongValue(0);
        // Only the status code is checked; the body is read as bytes because the stream returns
        // file content.
        assertEquals(200, rest.exchange(PATH + "/image/" + id + "/stream", HttpMethod.GET, new HttpEntity<>(headers()), byte[].class).getStatusCodeValue());
        HttpHeaders other = headers();
        other.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":\"8\",\"tenantId\":\"43\",\"tenantCode\":\"other\",\"username\":\"bob\"}"));
        // As another tenant, the same id is answered as a missing image; the body is read as text
        // and only its message is checked, not the status.
        assertTrue(rest.exchange(PATH + "/image/" + id + "/stream", HttpMethod.GET, new HttpEntity<>(other), String.class).getBody().contains("影像不存在"));
    }

    @Test
    void ticketListWaitsForTheBillsSerialNumber() {
        String billCode = newBill("");
        // A fresh bill has no serial number yet, so its entry in the result carries a message and
        // continueFlag false, not a ticket list.
        JSONObject bill = call(HttpMethod.GET, "/baseBill/getTicketList?type=1&pageCode=p&billCodes=" + billCode, null).getJSONArray("result").getJSONObject(0);
        assertEquals("流水号未生成,请生成后打印", bill.getString("message"));
        assertEquals(false, bill.getBoolean("continueFlag"));
        // Without pageCode the whole call fails validation with a top-level message.
        assertEquals("pageCode不能为空!", call(HttpMethod.GET, "/baseBill/getTicketList?billCodes=" + billCode, null).getString("message"));
    }

    @Test
    void backBillIsKeptOrDeletedAsHandled() {
        String billCode = newBill("");
        // Each of the two images gets one ticket, using the image id as the invoice number so the
        // two tickets differ.
        for (Object imageId : insertTwoImages(billCode)) {
            call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId + ",\"ticketCode\":\"compareTicketInvoice\",\"billCode\":\"" + billCode
                    + "\",\"formData\":\"{\\\"invoice_no\\\":\\\"" + imageId + "\\\"}\"}");
        }
        // Every ticket row of the bill is marked back_type 2 through the entity API before the
        // back bill is handled.
        for (Object ticket : rows("compareTicket", billCode)) {
            rest.exchange("/bos/compareTicket/entities/" + ((JSONObject) ticket).getString("id"), HttpMethod.PUT, new HttpEntity<>("{\"back_type\":\"2\"}", headers()), String.class);
        }
        // handleType is required; the bill code alone is rejected.
        assertEquals("handleType不能为空!", call(HttpMethod.POST, "/baseBill/handleBackBill", "{\"billCode\":\"" + billCode + "\"}").getString("message"));
        assertEquals("成功", call(HttpMethod.POST, "/baseBill/handleBackBill", "{\"billCode\":\"" + billCode + "\",\"handleType\":0}").getString("message"));
        JSONArray tickets = rows("compareTicket", billCode);
        // After handling with type 0, the bill-code query returns four compareTicket rows, all
        // with back_type reset to 0.
        assertEquals(4, tickets.size());
        tickets.forEach(t -> assertEquals("0", ((JSONObject) t).getString("back_type")));
        // Handling with type 1 then removes the compare bill itself.
        assertEquals("成功", call(HttpMethod.POST, "/baseBill/handleBackBill", "{\"billCode\":\"" + billCode + "\",\"handleType\":1}").getString("message"));
        assertEquals(0, rows("compareBaseBill", billCode).size());
    }

    @Test
    void aCalculatedBillWithoutExceptionsIsCommitted() {
        String waiting = newBill("");
        // The ready bill is marked calculated with no exceptions, while the waiting bill keeps
        // only the defaults from newBill.
        String ready = newBill(",\"calculate_status\":\"1\",\"is_exception\":\"0\",\"exception_count\":\"0\"");
        JSONObject result = call(HttpMethod.POST, "/baseBill/commit", "{\"entities\":[{\"billCode\":\"" + waiting + "\"},{\"billCode\":\"" + ready + "\"}]}").getJSONObject("result");
        // Of the two bills, one is committed and one is counted under calculateCount; the whole
        // result is shown if the first assertion fails.
        assertEquals(1, result.getIntValue("successfulCount"), result.toJSONString());
        assertEquals(1, result.getIntValue("calculateCount"));
        // The committed bill's data status becomes "3".
        assertEquals("3", rows("compareBaseBill", ready).getJSONObject(0).getString("bill_data_status"));
        assertEquals("entities不能为空", call(HttpMethod.POST, "/baseBill/commit", "{\"entities\":[]}").getString("message"));
    }

    @Test
    void compareBillDetailCountsItsImages() {
        String billCode = newBill("");
        insertTwoImages(billCode);
        // The detail counts the two images inserted for the bill.
        assertEquals(2, call(HttpMethod.GET, "/baseBill/getBaseBillDetail?billCode=" + billCode, null).getJSONObject("result").getIntValue("imageTotalCount"));
        assertEquals("单据号【billCode】不能为空", call(HttpMethod.GET, "/baseBill/getBaseBillDetail", null).getString("message"));
    }

    @Test
    void countInfoSumsTheImagesOfMoreThanOnePageOfBills() {
        // A tenant id below 10^9 that no other test uses, so the count covers only the bills made
        // here.
        long tenant = System.nanoTime() % 1000000000L;
        HttpHeaders user = headers();
        user.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"" + tenant + "\",\"tenantCode\":\"comparejobs\",\"username\":\"amy\"}"));
        // 301 bills with image_count 1 each are created for that tenant as user 7, the same
        // scan_user_id the bills carry.
        for (int i = 0; i < 301; i++) {
            rest.postForObject("/bos/compareBaseBill/entities", new HttpEntity<>("{\"bill_code\":\"CB-C-" + i + "\",\"tenant_id\":" + tenant
                    + ",\"scan_user_id\":7,\"bill_data_status\":\"0\",\"image_count\":1}", user), String.class);
        }
        JSONObject info = JSON.parseObject(rest.exchange(PATH + "/baseBill/countInfo", HttpMethod.GET, new HttpEntity<>(user), String.class).getBody());
        // With one image per bill the expected sum is 301, proving bills past the first page are
        // counted; the full response is shown on failure.
        assertEquals(301, info.getJSONObject("result").getIntValue("imageCount"), info.toJSONString());
    }

    @Test
    void theReturnLogOfABillIsRead() {
        String billCode = newBill("");
        // The row is written for tenant 42 with new_bill_status 4 and a JSON content holding
        // backReason, which the endpoint reads back.
        jdbcTemplate.update("INSERT INTO log_bill (tenant_id, bill_code, new_bill_status, content) VALUES (?, ?, ?, ?)", 42, billCode, 4, "{\"backReason\":\"缺票\"}");
        assertEquals("缺票", call(HttpMethod.GET, "/baseBill/getBackBillOpLog?billCode=" + billCode, null).getJSONObject("result").getString("backReason"));
        assertEquals("billCode不能为空", call(HttpMethod.GET, "/baseBill/getBackBillOpLog", null).getString("message"));
    }

    @Test
    void aScanOfAMainBillSavesItsCompareImagesAndBill() {
        // A main-side bill with this code exists before the compare scan.
        String billCode = mainBill();
        // Two scanned entities, one with the bill code and one with none, give two results, and
        // the bill code yields one compare bill row.
        assertEquals(2, call(HttpMethod.POST, "/image", "{\"isPublic\":1,\"entities\":[" + scanned(billCode) + "," + scanned("") + "]}").getJSONArray("result").size());
        assertEquals(1, rows("compareBaseBill", billCode).size());
        // Blanking fileType in the scanned JSON triggers the required-type check.
        assertEquals("原始文件类型不能为空", call(HttpMethod.POST, "/image", "{\"isPublic\":1,\"entities\":["
                + scanned(billCode).replace("\"fileType\":\".png\"", "\"fileType\":\"\"") + "]}").getString("message"));
    }

    @Test
    void auditFindsTheMainAndCompareTicketsAlike() {
        String billCode = mainBill();
        // A number below 10^8 taken from the clock, so the invoice does not clash with invoices of
        // other tests.
        String invoiceNo = String.valueOf(System.nanoTime() % 100000000L);
        // This insert goes to the main image service path, not the compare path, so the image
        // belongs to the main bill.
        JSONObject mainImages = JSON.parseObject(rest.exchange("/api/image-service-saas/v1/image/insertBillImage", HttpMethod.POST, new HttpEntity<>("{\"billCode\":\""
                + billCode + "\",\"isPublic\":\"0\",\"insertImageDTOList\":[{\"fileStream\":\"" + PNG + "\",\"fileType\":\".png\",\"fileName\":\"f\"}]}", headers()), String.class).getBody());
        // The main-side invoice is tied to that main image and carries the same code and number as
        // the compare ticket saved below.
        post("/bos/ticketInvoice/entities", "{\"tenant_id\":42,\"bill_code\":\"" + billCode + "\",\"image_id\":" + mainImages.getJSONArray("result").get(0)
                + ",\"ticket_code\":\"ticketInvoice\",\"invoice_type\":\"s\",\"invoice_code\":\"3100231130\",\"invoice_no\":\"" + invoiceNo + "\"}");
        // Index 1 is the result of the second scanned entity, the one sent with no bill code.
        Object compareImage = call(HttpMethod.POST, "/image", "{\"isPublic\":1,\"entities\":[" + scanned(billCode) + "," + scanned("") + "]}").getJSONArray("result").get(1);
        call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + compareImage + ",\"ticketCode\":\"compareTicketInvoice\",\"billCode\":\"" + billCode
                + "\",\"formData\":\"{\\\"invoice_type\\\":\\\"s\\\",\\\"invoice_code\\\":\\\"3100231130\\\",\\\"invoice_no\\\":\\\"" + invoiceNo + "\\\"}\"}");
        assertEquals("成功", call(HttpMethod.POST, "/baseBill/auditBill", "{\"billCodes\":[\"" + billCode + "\"]}").getString("message"));
        // With matching invoices on both sides, the audit detail reports compareStatus 1.
        assertEquals(1, call(HttpMethod.POST, "/baseBill/getCompareBillAuditDetail", "{\"billCode\":\"" + billCode + "\"}").getJSONObject("result").getIntValue("compareStatus"));
        assertEquals("billCodes不能为空", call(HttpMethod.POST, "/baseBill/auditBill", "{\"billCodes\":[]}").getString("message"));
    }

    @Test
    void theCompareTicketsOfABillAreListed() {
        String billCode = newBill("");
        Object imageId = insertTwoImages(billCode).get(0);
        call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId + ",\"ticketCode\":\"compareTicketInvoice\",\"billCode\":\"" + billCode
                + "\",\"formData\":\"{\\\"invoice_no\\\":\\\"11112222\\\"}\"}");
        assertTrue(call(HttpMethod.GET, "/ticket/getBaseTicketList?billCode=" + billCode, null).getJSONArray("result").stream()
                .anyMatch(t -> "11112222".equals(((JSONObject) t).getString("invoice_no"))));
        assertEquals("单据号【billCode】不能为空", call(HttpMethod.GET, "/ticket/getBaseTicketList", null).getString("message"));
    }

    @Test
    void compareTicketAndInvoiceTypesComeFromTheSettings() {
        // The ticket types for pageCode scanDetail must start with the compare invoice entity.
        assertEquals("compareTicketInvoice", call(HttpMethod.GET, "/ticket/getTicketTypeList?pageCode=scanDetail", null).getJSONArray("result").getJSONObject(0).getString("boCode"));
        // The invoice type list is expected to hold exactly three entries.
        assertEquals(3, call(HttpMethod.GET, "/ticket/getInvoiceTypeList", null).getJSONArray("result").size());
        assertEquals("页面code【pageCode】不能为空", call(HttpMethod.GET, "/ticket/getTicketTypeList", null).getString("message"));
    }

    @Test
    void aPersonalCompareTicketIsMatchedToTheBillOfItsInvoice() {
        String billCode = mainBill();
        // The same code and number are put into both the main invoice and the compare ticket so
        // they can be matched.
        String invoice = "\"invoice_code\":\"3100231130\",\"invoice_no\":\"" + System.nanoTime() % 100000000L + "\"";
        post("/bos/ticketInvoice/entities", "{\"tenant_id\":42,\"bill_code\":\"" + billCode + "\",\"ticket_code\":\"ticketInvoice\"," + invoice + "}");
        // The compare image and its ticket have no bill code; matching is what is expected to fill
        // it in.
        String image = post("/bos/compareImage/entities", "{\"tenant_id\":42,\"file_type\":\".png\",\"is_public\":\"0\"}");
        String ticket = post("/bos/compareTicketInvoice/entities", "{\"tenant_id\":42,\"image_id\":" + image + ",\"ticket_code\":\"compareTicketInvoice\"," + invoice + "}");
        // The result is the number of tickets matched, here one.
        assertEquals(1, call(HttpMethod.POST, "/ticket/matchBill", "{\"ids\":[" + ticket + "]}").getIntValue("result"));
        // After matching, the compare ticket carries the main bill's code.
        assertEquals(billCode, JSON.parseObject(rest.exchange("/bos/compareTicketInvoice/entities/" + ticket, HttpMethod.GET, new HttpEntity<>(headers()), String.class).getBody())
                .getJSONObject("result").getString("bill_code"));
        assertEquals("ids不能为空", call(HttpMethod.POST, "/ticket/matchBill", "{\"ids\":[]}").getString("message"));
    }

    @Test
    void matchedBillsAreSubmittedAndComparedWhenTheTenantSubmitsAutomatically() {
        // Tenant 42 gets bill_submit_compare_config with autoSubmitEnble "1" and checkCompareCount
        // "0", the setting this test depends on for automatic submission.
        post("/bos/configDictionary/entities", "{\"tenant\":42,\"dict_code\":\"bill_submit_compare_config\",\"enable\":1,\"is_default\":0,"
                + "\"dict_value\":\"{\\\"autoSubmitEnble\\\":\\\"1\\\",\\\"checkCompareCount\\\":\\\"0\\\"}\"}");
        String[] tickets = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each loop makes its own invoice number and main bill, so the two tickets match two
            // different bills.
            String invoice = "\"invoice_code\":\"3100231130\",\"invoice_no\":\"" + System.nanoTime() % 100000000L + "\"";
            post("/bos/ticketInvoice/entities", "{\"tenant_id\":42,\"bill_code\":\"" + mainBill() + "\",\"ticket_code\":\"ticketInvoice\"," + invoice + "}");
            String image = post("/bos/compareImage/entities", "{\"tenant_id\":42,\"file_type\":\".png\",\"is_public\":\"0\",\"calculate_status\":\"1\"}");
            tickets[i] = post("/bos/compareTicketInvoice/entities", "{\"tenant_id\":42,\"image_id\":" + image
                    + ",\"ticket_code\":\"compareTicketInvoice\",\"calculate_status\":\"1\"," + invoice + "}");
        }
        // Both ids are sent in one request and both must match.
        assertEquals(2, call(HttpMethod.POST, "/ticket/matchBill", "{\"ids\":[" + String.join(",", tickets) + "]}").getIntValue("result"));
        for (String ticket : tickets) {
            JSONObject compared = JSON.parseObject(rest.exchange("/bos/compareTicketInvoice/entities/" + ticket, HttpMethod.GET, new HttpEntity<>(headers()), String.class)
                    .getBody()).getJSONObject("result");
            // Each matched ticket is compared (compare_status "1") and its compare bill is
            // submitted (bill_data_status "3").
            assertEquals("1", compared.getString("compare_status"));
            assertEquals("3", rows("compareBaseBill", compared.getString("bill_code")).getJSONObject(0).getString("bill_data_status"));
        }
        assertEquals("ids不能为空", call(HttpMethod.POST, "/ticket/matchBill", "{\"ids\":[]}").getString("message"));
    }

    // A bill of the main side, as its sending system gives it (bill data status and exception flag by default).
    private String mainBill() {
        // The clock makes the bill code unique across calls and tests.
        String billCode = "CB-M-" + System.nanoTime();
        // Only the fields set here are sent; the rest are left to the entity's defaults.
        post("/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":42,\"tenant_code\":\"comparejobs\",\"calculate_status\":\"1\"}");
        return billCode;
    }

    /**
     * Builds one scan entity as JSON; an empty bill code gives an entity with no bill, as the scan
     * tests send alongside real ones.
     */
    private static String scanned(String billCode) {
        return "{\"imageCategory\":1,\"imageSource\":\"scan\",\"fileUrl\":\"http://127.0.0.1/s.png\",\"fileUrlHandle\":\"http://127.0.0.1/s.png\",\"fileType\":\".png\","
                + "\"fileTypeHandle\":\".png\",\"isPublic\":1,\"billCode\":\"" + billCode + "\"}";
    }

    /**
     * Posts to an entity path as tenant 42 and returns the response's "result" as a string, which
     * callers use as the new row's id.
     */
    private String post(String path, String body) {
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(body, headers()), String.class)).getString("result");
    }

    /**
     * Queries an entity by exact bill code as tenant 42; pageSize 10 caps the rows returned, which
     * is enough for these tests.
     */
    private JSONArray rows(String entity, String billCode) {
        return JSON.parseObject(rest.postForObject("/bos/" + entity + "/entities/query", new HttpEntity<>("{\"conditions\":{\"fields\":[{\"code\":\"bill_code\",\"operation\":\"eq\",\"value\":[\""
                + billCode + "\"]}]},\"pageNo\":1,\"pageSize\":10}", headers()), String.class)).getJSONObject("result").getJSONArray("rows");
    }

    /**
     * Creates a compare bill for tenant 42 in data status "0"; fields is raw JSON inserted before
     * the closing brace, so it must be empty or start with a comma. The response is not checked.
     */
    private String newBill(String fields) {
        String billCode = "CB-T-" + System.nanoTime();
        rest.postForObject("/bos/compareBaseBill/entities", new HttpEntity<>("{\"bill_code\":\"" + billCode
                + "\",\"bill_type_code\":\"compareBaseBill\",\"tenant_id\":42,\"tenant_code\":\"comparejobs\",\"bill_data_status\":\"0\",\"is_public\":\"2\"" + fields + "}", headers()), String.class);
        return billCode;
    }

    /**
     * Inserts the same 1x1 image twice into the bill, so each call yields two ids in upload order.
     */
    private JSONArray insertTwoImages(String billCode) {
        String file = "{\"fileStream\":\"" + PNG + "\",\"fileType\":\".png\",\"fileName\":\"f\"}";
        JSONObject inserted = call(HttpMethod.POST, "/image/insertBillImage",
                "{\"billCode\":\"" + billCode + "\",\"isPublic\":\"0\",\"insertImageDTOList\":[" + file + "," + file + "]}");
        JSONArray ids = inserted.getJSONArray("result");
        // Fails the test right away, showing the whole response, if the insert did not return
        // exactly two ids.
        assertTrue(ids != null && ids.size() == 2, inserted.toJSONString());
        return ids;
    }

    /**
     * Sends any method to a compare path as tenant 42; the body may be null for GET requests.
     */
    private JSONObject call(HttpMethod method, String path, String body) {
        return JSON.parseObject(rest.exchange(PATH + path, method, new HttpEntity<>(body, headers()), String.class).getBody());
    }

    /**
     * Each call builds a new header set, so a test may overwrite the user-info entry without
     * touching other requests.
     */
    private HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The header value is the encoded JSON of user 7 "amy" in tenant 42, the user most tests
        // act as.
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"42\",\"tenantCode\":\"comparejobs\",\"username\":\"amy\"}"));
        return headers;
    }

    // Compare scan and commit whose main data are the purchaser's business orders (compare_scan_config bizOrder), which
    // the outside-server stand-in answers from the orders and voucher images posted to it; a tenant of each test's own.
    @Value("${xforce.tenant.gateway}")
    private String gateway;

    /**
     * Taken from the clock when the instance is built, below 10^9; it serves both as tenant id
     * and, prefixed with "t", as the tenant code sent to the gateway.
     */
    private final long bizTenant = System.nanoTime() % 1000000000L;

    @Test
    void aScanOfBusinessOrdersSavesTheirBillsAndInvoices() {
        // Two orders are registered with the gateway; the bill code BO-NONE below never is.
        String first = bizOrder(), second = bizOrder();
        // bizCall adds no prefix, so the full compare path is given.
        JSONObject scan = bizCall("/api/image-service-saas/v1/compare/image", "{\"isPublic\":1,\"entities\":["
                + scanned(first) + "," + scanned("") + "," + scanned(second) + "," + scanned("BO-NONE") + "]}");
        // The message reports the scanned bills and that BO-NONE was stopped because the gateway
        // knows no such order; the entity with no bill code is not counted as a bill.
        assertEquals("本批次共扫描单据3份，其中1份被拦截：\n扫描单据，BO-NONE未进入开票流程，票易通无此单据信息;\n", scan.getString("message"));
        // Three entities are saved: both known orders and the one with no bill code.
        assertEquals(3, scan.getJSONArray("result").size());
        // A bill made from a business order gets the compareExpensesBill type.
        assertEquals("compareExpensesBill", bizRows("compareBaseBill", second).getJSONObject(0).getString("bill_type_code"));
        // The compare images of the order include the voucher image URL that bizOrder posted for
        // its invoice.
        assertTrue(bizRows("compareImage", second).stream().anyMatch(i -> ("http://127.0.0.1/" + second + ".png").equals(((JSONObject) i).getString("file_url"))));
    }

    @Test
    void aCommittedCompareBillSyncsItsBusinessOrder() {
        String order = bizOrder();
        // Automatic submission is turned on for this test's tenant, as in the tenant-42 test
        // above.
        bizCall("/bos/configDictionary/entities", "{\"tenant\":" + bizTenant + ",\"dict_code\":\"bill_submit_compare_config\",\"dict_value\":"
                + "\"{\\\"autoSubmitEnble\\\":\\\"1\\\",\\\"checkCompareCount\\\":\\\"0\\\"}\",\"enable\":1,\"is_default\":0}");
        String invoice = "\"tenant_id\":" + bizTenant + ",\"invoice_code\":\"3100231130\",\"invoice_no\":\"" + System.nanoTime() % 100000000L + "\"";
        bizCall("/bos/salesBill/entities", "{\"bill_code\":\"" + order + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":" + bizTenant + ",\"calculate_status\":\"1\"}");
        bizCall("/bos/ticketInvoice/entities", "{\"bill_code\":\"" + order + "\",\"ticket_code\":\"ticketInvoice\"," + invoice + "}");
        // The compare image is created already with rec_status "2" and calculated, next to the
        // main bill and invoice written above.
        String image = bizCall("/bos/compareImage/entities", "{\"tenant_id\":" + bizTenant + ",\"file_type\":\".png\",\"is_public\":\"0\",\"rec_status\":\"2\",\"calculate_status\":\"1\"}").getString("result");
        String ticket = bizCall("/bos/compareTicketInvoice/entities", "{\"image_id\":" + image + ",\"ticket_code\":\"compareTicketInvoice\",\"calculate_status\":\"1\"," + invoice + "}").getString("result");
        // Matching the one ticket to the order is what submits the bill and starts the sync.
        assertEquals(1, bizCall("/api/image-service-saas/v1/compare/ticket/matchBill", "{\"ids\":[" + ticket + "]}").getIntValue("result"));
        // After the sync, the main side holds an image row for the order with the voucher URL and
        // the user name from the request header.
        JSONObject synced = bizRows("image", order).getJSONObject(0);
        assertEquals("http://127.0.0.1/" + order + ".png", synced.getString("file_url"));
        assertEquals("amy", synced.getString("create_user_name"));
    }

    @Test
    void twoTicketsOfOneImageShareOneCompareImageWhenTheBillIsSynced() {
        String billCode = "CB-S-" + System.nanoTime();
        // compare_config limits syncing to bills in data status "1" and invoices of type "s",
        // which the bill and both tickets below satisfy.
        bizCall("/bos/configDictionary/entities", "{\"tenant\":" + bizTenant + ",\"dict_code\":\"compare_config\",\"dict_value\":"
                + "\"{\\\"syncBillDataStatus\\\":[\\\"1\\\"],\\\"syncTicketInvoiceType\\\":[\\\"s\\\"]}\",\"enable\":1,\"is_default\":0}");
        String bill = bizCall("/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":" + bizTenant + "}").getString("result");
        String image = bizCall("/bos/image/entities", "{\"tenant_id\":" + bizTenant + ",\"bill_code\":\"" + billCode + "\",\"file_type\":\".png\"}").getString("result");
        // Two invoice tickets point at the same main image.
        for (String invoiceNo : List.of("10000001", "10000002")) {
            bizCall("/bos/ticketInvoice/entities", "{\"tenant_id\":" + bizTenant + ",\"bill_code\":\"" + billCode + "\",\"image_id\":" + image
                    + ",\"ticket_code\":\"ticketInvoice\",\"invoice_type\":\"s\",\"invoice_no\":\"" + invoiceNo + "\"}");
        }
        // The sync is called with the bill as a map plus the user id 7 and the name "amy" twice,
        // and must report true.
        assertTrue(syncCompareService.syncBill(Map.of("id", Long.valueOf(bill), "tenant_id", bizTenant, "bill_code", billCode,
                "bill_type_code", "salesBill", "bill_data_status", "1"), 7L, "amy", "amy"));
        // Only one compare image is made for the two tickets, since they share one main image.
        assertEquals(1, bizRows("compareImage", billCode).size());
    }

    @Test
    void auditDetailPadsAnUnmatchedTicketAfterOneWithoutRepeatFields() {
        String billCode = "CB-A-" + System.nanoTime();
        // Repeat fields are set only for taxi tickets, so the train ticket has none.
        bizCall("/bos/configDictionary/entities", "{\"tenant\":" + bizTenant + ",\"dict_code\":\"ticket_repeat_field\",\"dict_value\":"
                + "\"[{\\\"itemCode\\\":\\\"ticketTaxi\\\",\\\"itemValue\\\":\\\"invoice_no\\\"}]\",\"enable\":1,\"is_default\":0}");
        bizCall("/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\",\"tenant_id\":" + bizTenant + "}");
        bizCall("/bos/compareBaseBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"compareBaseBill\",\"tenant_id\":" + bizTenant + "}");
        // The train ticket sits on file order 1 and the taxi ticket on order 2, so the ticket
        // without repeat fields is handled first.
        String[] codes = {"ticketTrain", "ticketTaxi"};
        for (int i = 0; i < codes.length; i++) {
            String image = bizCall("/bos/image/entities", "{\"tenant_id\":" + bizTenant + ",\"bill_code\":\"" + billCode + "\",\"file_order\":\"" + (i + 1) + "\"}").getString("result");
            // Each invoice number is the bill code plus the index, so no two tickets repeat.
            bizCall("/bos/" + codes[i] + "/entities", "{\"tenant_id\":" + bizTenant + ",\"bill_code\":\"" + billCode + "\",\"image_id\":" + image
                    + ",\"ticket_code\":\"" + codes[i] + "\",\"invoice_no\":\"" + billCode + i + "\"}");
        }
        // The taxi ticket has no partner on the audit side, whose list is still empty when it comes second.
        JSONObject detail = bizCall("/api/image-service-saas/v1/compare/baseBill/getCompareBillAuditDetail", "{\"billCode\":\"" + billCode + "\"}");
        // The full response is shown if the call does not succeed.
        assertEquals("成功", detail.getString("message"), detail.toJSONString());
        // The first unmatched entry must carry missingFlag "1".
        assertEquals("1", detail.getJSONObject("result").getJSONObject("compareBill").getJSONArray("noneTicketInvoiceList").getJSONObject(0).getString("missingFlag"));
    }

    // An order of the business-order service with one electronic invoice, whose voucher image the tax service gives.
    private String bizOrder() {
        String order = "BO-" + System.nanoTime();
        // The invoice number is the order number, so the voucher posted below can be found by the
        // same code and number.
        Map<String, Object> invoice = Map.of("invoiceKind", "ce", "invoiceCode", "031001900111", "invoiceNo", order, "status", "1",
                "dateIssued", "2024-03-01 00:00:00", "recognitions", List.of());
        // These calls post to absolute gateway URLs with no headers; the tenant is named only in
        // the bodies, by the "t" code matching bizCall.
        rest.postForObject(gateway + "/data/tenants", List.of(Map.of("tenantId", bizTenant, "tenantCode", "t" + bizTenant)), String.class);
        rest.postForObject(gateway + "/data/bizOrders", List.of(Map.of("tenantCode", "t" + bizTenant, "bizOrderNo", order, "status", "1",
                "createTime", "2024-03-01 10:00:00", "relatedInvoices", List.of(invoice))), String.class);
        rest.postForObject(gateway + "/data/invoiceVouchers", List.of(Map.of("tenantCode", "t" + bizTenant, "invoiceCode", "031001900111",
                "invoiceNo", order, "imageUrl", "http://127.0.0.1/" + order + ".png")), String.class);
        // Makes business orders the main bill source for this tenant, which the scan tests above
        // need.
        bizCall("/bos/configDictionary/entities", "{\"tenant\":" + bizTenant + ",\"dict_code\":\"compare_scan_config\",\"dict_value\":"
                + "\"{\\\"mainBillSource\\\":\\\"bizOrder\\\"}\",\"enable\":1,\"is_default\":0}");
        return order;
    }

    /**
     * Same query as rows(), but run as this instance's own tenant.
     */
    private JSONArray bizRows(String entity, String billCode) {
        return bizCall("/bos/" + entity + "/entities/query", "{\"conditions\":{\"fields\":[{\"code\":\"bill_code\",\"operation\":\"eq\",\"value\":[\""
                + billCode + "\"]}]},\"pageNo\":1,\"pageSize\":10}").getJSONObject("result").getJSONArray("rows");
    }

    /**
     * Always sends a POST with the full path given, as user 7 "amy" of this instance's tenant; the
     * tenant code matches the one posted to the gateway.
     */
    private JSONObject bizCall(String path, String body) {
        HttpHeaders headers = headers();
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"" + bizTenant + "\",\"tenantCode\":\"t" + bizTenant + "\",\"username\":\"amy\"}"));
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(body, headers), String.class));
    }
}
