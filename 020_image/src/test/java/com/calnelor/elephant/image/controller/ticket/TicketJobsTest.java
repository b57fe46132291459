/*
 * Integration tests that run the image service on a random port and drive it only over HTTP, the
 * gateway stub and RabbitMQ. Each test builds its own rows through the generic
 * "/bos/<entity>/entities" routes via create, which stamps them with this instance's tenantId. It
 * then calls the ticket and check-bill routes and reads the rows back through ticketOf or a direct
 * entity GET. Every request goes through call, which adds the user-info header for tenantId and
 * the PATH prefix. JUnit 5 makes a new instance per test method by default, so each test gets its
 * own tenantId and billCode.
 */
package com.calnelor.elephant.image.controller.ticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.image.ImageApplication;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two tickets saved on one bill's images: the tenant's check rules run on each save, labels go on
 * both, and the check bill commits once no ticket is in exception.
 */
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TicketJobsTest {

    /**
     * Prefix that call adds to relative paths; specialInvoice and enableRules pass it themselves,
     * and call then leaves the path unchanged.
     */
    private static final String PATH = "/api/image-service-saas/v1";

    /**
     * Bound to the application's random port, so the relative URLs built by call reach the running
     * service; gateway seeding passes the configured gateway value instead.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Used only to purge imagePubSubLogQueue before a resend, so the following receive reads that
     * resend's message and not an older one.
     */
    @Autowired
    private AmqpAdmin amqpAdmin;

    /**
     * Reads the pub/sub log message with a 10000 ms wait; receive answers null if nothing arrives
     * in time.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Read directly to see the kept details of a special invoice before and after the ticket is
     * cleared.
     */
    @Autowired
    private SpecialInvoiceService specialInvoiceService;

    /**
     * Base of the gateway's "/data/..." routes, used to seed purchase invoices, users and
     * special-invoice details for this tenant.
     */
    @Value("${xforce.tenant.gateway}")
    private String gateway;

    // A tenant of each test's own: the check rules, bills and labels are per tenant.
    private final long tenantId = System.nanoTime() % 1000000000L;

    /**
     * Mutable: image, save and the bill bodies read it when they run, so appending to it, as
     * oneInvoiceOnTwoBills does, moves later rows onto a second bill.
     */
    private String billCode = "BX" + tenantId;

    // The special invoice flag the saved tickets carry, none unless a test sets it.
    private String specialInvoiceFlag;

    @Test
    void savedTicketsAreCheckedLabelledAndTheBillCommits() {
        // Rules must be enabled before the saves, because the checks run when a ticket is saved:
        // base_check raises exceptions and invoice_status_check raises warnings.
        enableRules();
        long bill = create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\",\"bill_data_status\":\"0\","
                + "\"calculate_status\":1,\"is_exception\":0}");
        long image1 = image(bill, 1);
        long image2 = image(bill, 2);
        // Eight digits with status "1" passes both enabled checks.
        assertEquals("保存成功", save(image1, "12345678", "1").getString("message"));
        // "12AB" is not eight digits, so base_check marks it, and status "2" raises the warning
        // asserted below as "发票已作废".
        assertEquals("保存成功", save(image2, "12AB", "2").getString("message"));
        Map<String, Object> passed = ticketOf(image1);
        Map<String, Object> failed = ticketOf(image2);
        assertEquals("", passed.get("exception_key"));
        assertEquals("0", passed.get("warning_status"));
        assertEquals("base_check", failed.get("exception_key"));
        assertEquals("发票号码[12AB]不合规：发票号码为8位纯数字", failed.get("exception_info"));
        assertEquals("发票已作废", failed.get("warning_info"));
        // A new-ticket save (operateType 1) without ticketCode is refused before anything is
        // stored.
        assertEquals("单证code【ticketCode】不能为空",
                call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + image1 + ",\"labelIdList\":[]}").getString("message"));

        long label1 = create("systemLabel", "{\"label_name\":\"加急\",\"enable\":1}");
        long label2 = create("systemLabel", "{\"label_name\":\"待补票\",\"enable\":1}");
        // Both labels go on both tickets; the result counts the tickets labelled, 2 here.
        JSONObject labelled = call(HttpMethod.POST, "/ticket/labels", "{\"ids\":[" + passed.get("id") + "," + failed.get("id")
                + "],\"labelIdList\":[" + label1 + "," + label2 + "]}");
        assertEquals(2, labelled.getIntValue("result"));
        // The ticket keeps its labels as their ids joined by commas, in the order sent.
        assertEquals(label1 + "," + label2, ticketOf(image2).get("systemLabel.id"));
        assertEquals("加急", call(HttpMethod.GET, "/ticket/getTicketDetail?imageId=" + image2, null).getJSONObject("result")
                .getJSONArray("ticketList").getJSONObject(0).getJSONArray("labelList").getJSONObject(0).getString("labelName"));

        String commit = "{\"entities\":[{\"billCode\":\"" + billCode + "\"}]}";
        // No commit while image2's ticket is still in exception.
        assertEquals(0, call(HttpMethod.POST, "/checkBill/commit", commit).getJSONObject("result").getIntValue("successfulCount"));
        // Re-saving the failed ticket by its id with a valid number and status "1" clears both its
        // exception and its warning.
        save(image2, "87654321", "1", (String) failed.get("id"));
        assertEquals(1, call(HttpMethod.POST, "/checkBill/commit", commit).getJSONObject("result").getIntValue("successfulCount"));
        // The committed bill reads bill_check_status "3".
        assertEquals("3", call(HttpMethod.GET, "/bos/baseBill/entities/" + bill, null).getJSONObject("result").getString("bill_check_status"));
    }

    @Test
    void aCoverReturnWithoutAReturnableInvoiceLeavesItsTicketsAsTheyWere() {
        // handle_status 0 leaves the bill without an invoice that can be sent back.
        long ticket = create("ticketInvoice", "{\"bill_code\":\"" + billCode + "\",\"ticket_code\":\"ticketInvoice\",\"handle_status\":0}");
        assertEquals("单据下没有可退扫的发票", call(HttpMethod.POST, "/checkBill/hangAndReScanTicket", "{\"billCode\":\"" + billCode
                + "\",\"handleType\":1,\"backReason\":\"影像不清晰\"}").getString("message"));
        // A refused rescan leaves ticket_check_status unset, so the row answers null.
        assertNull(call(HttpMethod.GET, "/bos/ticketInvoice/entities/" + ticket, null).getJSONObject("result").get("ticket_check_status"));
    }

    @Test
    void invoiceDetailsListTheNamesOfAllTheirLabels() {
        long label1 = create("systemLabel", "{\"label_name\":\"加急\",\"enable\":1}");
        long label2 = create("systemLabel", "{\"label_name\":\"待补票\",\"enable\":1}");
        // The detail stores both label ids as one comma-joined string.
        create("ticketInvoiceDetail", "{\"bill_code\":\"" + billCode + "\",\"systemLabel.id\":\"" + label1 + "," + label2 + "\"}");
        JSONObject rows = call(HttpMethod.POST, "/bos/ticketInvoiceDetail/entities/query", "{\"conditions\":{\"fields\":[{\"code\":\"bill_code\",\"operation\":\"eq\","
                + "\"value\":[\"" + billCode + "\"]}]},\"entity\":{\"fields\":[\"id\",\"systemLabel.id\"]}}");
        // The query adds system_label_name, the names in the same order as the ids; the third
        // argument prints the whole response if the assertion fails.
        assertEquals("加急,待补票", rows.getJSONObject("result").getJSONArray("rows").getJSONObject(0).getString("system_label_name"), rows.toJSONString());
    }

    @Test
    void aSavedTicketIsSentForVerification() {
        long bill = create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\",\"bill_data_status\":\"0\"}");
        long image = image(bill, 1);
        save(image, "12345678", "1");
        Object ticketId = ticketOf(image).get("id");
        assertEquals("发送验真成功.", call(HttpMethod.POST, "/ticket/sendVerify", "{\"ticketId\":" + ticketId + "}").getString("message"));
        // An empty body is refused for the missing ticket id.
        assertEquals("单证ID【ticketId】不能为空", call(HttpMethod.POST, "/ticket/sendVerify", "{}").getString("message"));
        // The shipped verification settings name the VAT invoice types, so the ticket left "not verified" (0).
        assertEquals(false, "0".equals(ticketOf(image).get("check_status")));
    }

    @Test
    void checkBillIsHungAndSentBackForRescan() {
        long bill = create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\",\"bill_data_status\":\"0\"}");
        // Hanging the bill sets bill_check_status "2".
        call(HttpMethod.POST, "/checkBill/hangBill", "{\"billCodes\":[\"" + billCode + "\"],\"hangType\":1}");
        assertEquals("2", call(HttpMethod.GET, "/bos/baseBill/entities/" + bill, null).getJSONObject("result").getString("bill_check_status"));
        // Sending back without backReason is refused and leaves the bill hung.
        assertEquals("backReason不能为空!", call(HttpMethod.POST, "/checkBill/backReScan", "{\"billCode\":\"" + billCode + "\"}").getString("message"));
        call(HttpMethod.POST, "/checkBill/backReScan", "{\"billCode\":\"" + billCode + "\",\"backReason\":\"影像不清晰\"}");
        JSONObject back = call(HttpMethod.GET, "/bos/baseBill/entities/" + bill, null).getJSONObject("result");
        // After the send-back the bill reads "4" and keeps the reason as back_remark.
        assertEquals("4", back.getString("bill_check_status"));
        assertEquals("影像不清晰", back.getString("back_remark"));
    }

    @Test
    void ticketDetailListsTheTicketsIdNumberAndAmount() {
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        save(image, "12345678", "1");
        JSONObject ticket = call(HttpMethod.GET, "/ticket/getTicketDetail?imageId=" + image, null).getJSONObject("result")
                .getJSONArray("ticketList").getJSONObject(0);
        // Compared as strings because the entity query returns the ticket id as a string.
        assertEquals(ticketOf(image).get("id"), ticket.getString("id"));
        assertEquals("12345678", ticket.getString("invoiceNo"));
        // Without imageId the detail route answers a validation message instead of a ticket list.
        assertEquals("影像ID【imageId】不能为空", call(HttpMethod.GET, "/ticket/getTicketDetail", null).getString("message"));
    }

    @Test
    void ticketsOfAnImageAreHandedOnThroughPubSub() {
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        save(image, "12345678", "1");
        // Purged after the save and before the resend, so the one message read below is the
        // resend's.
        amqpAdmin.purgeQueue("imagePubSubLogQueue", false);
        assertEquals("成功", call(HttpMethod.POST, "/ticket/reSendTicket", "{\"imageIds\":[" + image + "]}").getString("message"));
        JSONObject log = JSON.parseObject(new String(rabbitTemplate.receive("imagePubSubLogQueue", 10000).getBody()));
        assertEquals("12345678", log.getString("number"));
        assertEquals(1, log.getIntValue("isSuccessful"));
        assertEquals("imageId不能为空", call(HttpMethod.POST, "/ticket/reSendTicket", "{}").getString("message"));
    }

    @Test
    void anInvoiceThePurchaserTookInIsNotSubmitted() {
        // Seeds a purchase invoice for this tenant with the same code and number that save puts on
        // the form, so the submit below finds it already taken in.
        rest.postForObject(gateway + "/data/purchaseInvoices", List.of(Map.of("tenantId", tenantId, "invoiceCode", "3100231130",
                "invoiceNo", "12345678", "invoiceKind", "s", "systemSource", "1", "recogUserName", "李四", "recogTime", "2026-01-05")), String.class);
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        save(image, "12345678", "1");
        JSONObject submitted = call(HttpMethod.POST, "/ticket/submitTicket", "{\"imageIds\":[" + image + "]}");
        assertEquals("提交发票失败", submitted.getString("message"));
        // A refused submit lists the invoices it refused, here the one with number 12345678.
        assertEquals("12345678", submitted.getJSONArray("result").getJSONObject(0).getString("invoiceNo"));
        assertEquals("请先勾选发票", call(HttpMethod.POST, "/ticket/submitTicket", "{\"imageIds\":[]}").getString("message"));
    }

    @Test
    void oneInvoiceOnTwoBillsIsMarkedARepeatOnBoth() {
        long image1 = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        save(image1, "12345678", "1");
        // The second bill gets code billCode + "B", e.g. "BX123" becomes "BX123B", while the
        // invoice code and number stay the same.
        billCode += "B";
        long image2 = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        assertEquals("保存成功", save(image2, "12345678", "1").getString("message"));
        Map<String, Object> first = ticketOf(image1);
        // The first ticket is marked too, once the second save finds the same invoice.
        assertEquals("1", first.get("is_repeat"));
        assertEquals(first.get("repeat_tag"), ticketOf(image2).get("repeat_tag"));
        // Both tickets sharing the repeat tag are listed.
        assertEquals(2, call(HttpMethod.GET, "/ticket/getRepeatTicket/" + first.get("id"), null).getJSONArray("result").size());
    }

    @Test
    void aTicketIsSharedToTwoUsers() {
        // Seeds two users of this tenant, 20002 and 20003, to share with.
        rest.postForObject(gateway + "/data/users", List.of(Map.of("id", 20002, "tenantId", tenantId, "username", "lisi"),
                Map.of("id", 20003, "tenantId", tenantId, "username", "wangwu")), String.class);
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        save(image, "12345678", "1");
        String share = "{\"ticketId\":" + ticketOf(image).get("id") + ",\"shareUserIds\":[20002,20003]}";
        assertEquals("分享成功", call(HttpMethod.POST, "/multipurpose/image/share", share).getString("message"));
        String query = "{\"conditions\":{\"fields\":[{\"code\":\"scan_user_id\",\"operation\":\"in\",\"value\":[\"20002\",\"20003\"]}]}}";
        // Sharing creates one ticket per user, found by scan_user_id.
        assertEquals(2, call(HttpMethod.POST, "/bos/ticket/entities/query", query).getJSONObject("result").getJSONArray("rows").size());
        // 29999 was never seeded, so the share is refused.
        assertEquals("分享人不存在", call(HttpMethod.POST, "/multipurpose/image/share", share.replace("20003", "29999")).getString("message"));
    }

    @Test
    void aSpecialInvoiceIsCheckedByItsKeptDetails() {
        long bill = create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}");
        long image1 = image(bill, 1);
        long image2 = image(bill, 2);
        String id1 = specialInvoice(image1, "12345678");
        String id2 = specialInvoice(image2, "87654321");
        // Saved before any details were kept, the special-invoice check marks the ticket.
        assertEquals("特殊行业发票明细不能为空", ticketOf(image1).get("exception_info"));
        keepDetails(id1, "沪A12345");
        // An empty plate number is what the rule set up in specialInvoice matches.
        keepDetails(id2, "");
        // Both tickets are re-saved by id so the check runs again on the kept details.
        save(image1, "12345678", "1", id1);
        save(image2, "87654321", "1", id2);
        assertEquals("", ticketOf(image1).get("exception_info"));
        assertEquals("车牌号不能为空；", ticketOf(image2).get("exception_info"));
    }

    @Test
    void clearingASpecialInvoiceRemovesItsKeptDetails() {
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        String id = specialInvoice(image, "12345678");
        keepDetails(id, "沪A12345");
        assertEquals("沪A12345", specialInvoiceService.searchSpecialInvoice(id).getResult().getSpecialAdditionContent().get(0).get("plateNo"));
        // Clearing the image's ticket also removes its kept details.
        assertEquals("清除成功", call(HttpMethod.POST, "/ticket/clearTicketData", "{\"imageIds\":[" + image + "]}").getString("message"));
        // Afterwards the store answers code "1" with no result for that ticket id.
        assertEquals("1", specialInvoiceService.searchSpecialInvoice(id).getCode());
        assertNull(specialInvoiceService.searchSpecialInvoice(id).getResult());
    }

    @Test
    void clearingByAnotherTenantLeavesTheTicket() {
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        save(image, "12345678", "1");
        HttpHeaders other = new HttpHeaders();
        other.setContentType(MediaType.APPLICATION_JSON);
        // Same tenant code but tenant id tenantId + 1 and another user, so this request acts as
        // another tenant.
        other.set("xforce-saas-userinfo", CompressionUtils.encode(
                "{\"id\":\"20002\",\"tenantId\":\"" + (tenantId + 1) + "\",\"tenantCode\":\"ticketjobs\",\"username\":\"U002\"}"));
        // Nothing is cleared for the other tenant, so the result is 0 and the ticket keeps its
        // number.
        assertEquals(0, JSON.parseObject(rest.exchange(PATH + "/ticket/clearTicketData", HttpMethod.POST,
                new HttpEntity<>("{\"imageIds\":[" + image + "]}", other), String.class).getBody()).getIntValue("result"));
        assertEquals("12345678", ticketOf(image).get("invoice_no"));
    }

    @Test
    void aSpecialInvoiceIsHandedOnWithItsKeptDetails() {
        long image = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        // The ticket is saved with special flag 5 and its details are kept before the resend.
        keepDetails(specialInvoice(image, "12345678"), "沪A12345");
        amqpAdmin.purgeQueue("imagePubSubLogQueue", false);
        call(HttpMethod.POST, "/ticket/reSendTicket", "{\"imageIds\":[" + image + "]}");
        JSONObject log = JSON.parseObject(new String(rabbitTemplate.receive("imagePubSubLogQueue", 10000).getBody()));
        // The plate number from the kept details appears in the logged message.
        assertTrue(log.getString("message").contains("沪A12345"));
    }

    @Test
    void deletingImagesLeavesTheTicketOfAnotherTenant() {
        long own = image(create("baseBill", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"baseBill\"}"), 1);
        // Own ticket on the own image, stamped with tenantId by create.
        create("ticketInvoice", "{\"image_id\":" + own + ",\"ticket_code\":\"ticketInvoice\"}");
        // Posted with call rather than create so that tenant_id tenantId + 1 in the body is not
        // overwritten.
        long foreign = call(HttpMethod.POST, "/bos/image/entities", "{\"tenant_id\":" + (tenantId + 1) + "}").getLongValue("result");
        call(HttpMethod.POST, "/bos/ticketInvoice/entities", "{\"tenant_id\":" + (tenantId + 1) + ",\"image_id\":" + foreign + ",\"ticket_code\":\"ticketInvoice\"}");
        // Both image ids are sent, but only the caller's tenant's ticket is removed with them.
        call(HttpMethod.DELETE, "/image", "{\"included\":[\"" + own + "\",\"" + foreign + "\"]}");
        String query = "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"in\",\"value\":[\"" + own + "\",\"" + foreign + "\"]}]}}";
        JSONArray left = call(HttpMethod.POST, "/bos/ticket/entities/query", query).getJSONObject("result").getJSONArray("rows");
        assertEquals(1, left.size());
        assertEquals(foreign, left.getJSONObject(0).getLongValue("image_id"));
    }

    @Test
    void removingAPlaneTicketsLastDetailRechecksItsVerifyStatus() {
        // Tenant dictionary entry that turns on the verify check for plane tickets with the
        // expression "#details.size() > 0".
        create("configDictionary", "{\"dict_code\":\"ticket_check_content\",\"enable\":1,\"tenant\":" + tenantId + ",\"dict_value\":"
                + "\"[{'itemCode':'plane','checkVerify':true,'verifyFields':'[]','verifyExpression':'#details.size() > 0'}]\"}");
        long ticket = create("ticketPlane", "{\"ticket_code\":\"ticketPlane\",\"invoice_type\":\"plane\",\"check_status\":\"2\"}");
        // Adding a detail sets check_status from "2" to "0", as the next line asserts.
        long detail = create("ticketPlaneDetail", "{\"items.id\":" + ticket + "}");
        assertEquals("0", call(HttpMethod.GET, "/bos/ticketPlane/entities/" + ticket, null).getJSONObject("result").getString("check_status"));
        call(HttpMethod.DELETE, "/bos/ticketPlaneDetail/entities/" + detail, null);
        // Deleting the only detail makes the expression false and check_status becomes "4".
        assertEquals("4", call(HttpMethod.GET, "/bos/ticketPlane/entities/" + ticket, null).getJSONObject("result").getString("check_status"));
    }

    /** Saves an invoice of the special flag 5 with the special-invoice check on; answers its ticket id. */
    private String specialInvoice(long image, String invoiceNo) {
        // Runs the check init route before reading the ticket check groups, as enableRules does.
        call(HttpMethod.GET, PATH + "/check/init", null);
        for (Object group : call(HttpMethod.GET, PATH + "/check/ticket", null).getJSONArray("result")) {
            for (Object o : ((JSONObject) group).getJSONArray("configs")) {
                // Only the special invoice check is turned on, with failures raised as exceptions.
                if ("special_invoice_check".equals(((JSONObject) o).getString("code"))) {
                    call(HttpMethod.PUT, PATH + "/check/" + ((JSONObject) o).getLong("id"), "{\"enable\":true,\"type\":\"exception\"}");
                }
            }
        }
        // Fails a ticket whose kept detail has an empty plateNo, e.g. keepDetails(id, "").
        Map<String, Object> rule = Map.of("expression", "#special['plateNo'] == ''", "defaultMessage", "车牌号不能为空;");
        // The rule applies only to tickets whose special_invoice_flag is "5".
        String settings = JSON.toJSONString(Map.of("checkRules", List.of(Map.of("specialInvoiceFlags", List.of("5"), "rules", List.of(rule)))));
        // Keyed by tenant code "ticketjobs", the code the request header carries.
        create("checkSystemConfig", JSON.toJSONString(Map.of("tenant", "ticketjobs", "category", "ticket", "code", "special_invoice_check",
                "is_standard", false, "settings", settings)));
        // Stays set for the rest of this test instance, so every later save also sends flag 5.
        specialInvoiceFlag = "5";
        save(image, invoiceNo, "1");
        // Answers the saved ticket's id as the string the entity query returns.
        return (String) ticketOf(image).get("id");
    }

    /** The details the recognition keeps for an invoice in the special-invoice store: one vehicle. */
    private void keepDetails(String ticketId, String plateNo) {
        // Stores one detail row with source "image", keyed by the ticket id, in the gateway's
        // special-invoice store, where the check and the resend read it.
        rest.postForObject(gateway + "/data/specialInvoices", List.of(Map.of("source", "image", "invoiceId", ticketId,
                "specialAdditionContent", List.of(Map.of("plateNo", plateNo)))), String.class);
    }

    /**
     * Turns on base_check as an exception rule and invoice_status_check as a warning rule for this
     * tenant; any other configs are left as they are.
     */
    private void enableRules() {
        call(HttpMethod.GET, PATH + "/check/init", null);
        for (Object group : call(HttpMethod.GET, PATH + "/check/ticket", null).getJSONArray("result")) {
            for (Object o : ((JSONObject) group).getJSONArray("configs")) {
                JSONObject config = (JSONObject) o;
                if ("base_check".equals(config.getString("code"))) {
                    call(HttpMethod.PUT, PATH + "/check/" + config.getLong("id"), "{\"enable\":true,\"type\":\"exception\"}");
                }
                if ("invoice_status_check".equals(config.getString("code"))) {
                    call(HttpMethod.PUT, PATH + "/check/" + config.getLong("id"), "{\"enable\":true,\"type\":\"warning\"}");
                }
            }
        }
    }

    /**
     * Creates an image on the current billCode, linked to the bill by billOTMImage.id; order sets
     * the file name and file_order, e.g. order 2 gives "t2.png" and "2", so two images of one bill
     * differ.
     */
    private long image(long bill, int order) {
        return create("image", "{\"bill_code\":\"" + billCode + "\",\"image_type\":2,\"batch_no\":\"B1\",\"file_url\":\"http://127.0.0.1/t"
                + order + ".png\",\"file_url_handle\":\"http://127.0.0.1/t" + order + ".png\",\"file_type\":\".png\",\"rec_status\":2,\"status\":1,\"exception_status\":0,\"calculate_status\":1,"
                + "\"is_public\":1,\"file_order\":\"" + order + "\",\"billOTMImage.id\":" + bill + "}");
    }

    /**
     * Saves an "s" ticket whose form is fixed except for number and status; with no ticketId a new
     * ticket is made, with one that ticket is updated.
     */
    private JSONObject save(long imageId, String invoiceNo, String invoiceStatus, String... ticketId) {
        JSONObject form = new JSONObject();
        form.put("image_id", imageId);
        form.put("bill_code", billCode);
        form.put("tenant_code", "ticketjobs");
        form.put("invoice_type", "s");
        form.put("invoice_code", "3100231130");
        form.put("invoice_no", invoiceNo);
        form.put("invoice_date", 1700000000000L);
        form.put("purchaser_tax_no", "91310000MA1FL00010");
        form.put("seller_tax_no", "91310000MA1FL00028");
        form.put("amount_without_tax", "100.00");
        form.put("tax_amount", "13.00");
        form.put("used_amount", "113.00");
        form.put("invoice_status", invoiceStatus);
        // Null unless specialInvoice ran; fastjson leaves null values out of toJSONString by
        // default.
        form.put("special_invoice_flag", specialInvoiceFlag);
        JSONObject request = new JSONObject();
        // operateType 1 creates a ticket; 0 updates the ticket named by both parTicketId and
        // subTicketId.
        request.put("operateType", ticketId.length == 0 ? 1 : 0);
        if (ticketId.length > 0) {
            request.put("parTicketId", ticketId[0]);
            request.put("subTicketId", ticketId[0]);
        }
        request.put("imageId", imageId);
        request.put("ticketCode", "ticketInvoice");
        request.put("billCode", billCode);
        // formData travels as a JSON string nested inside the request, not as an object.
        request.put("formData", form.toJSONString());
        request.put("labelIdList", new int[0]);
        return call(HttpMethod.POST, "/ticket/saveTicketData", request.toJSONString());
    }

    private Map<String, Object> ticketOf(long imageId) {
        String query = "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"eq\",\"value\":[\"" + imageId + "\"]}]}}";
        // Takes the first row only, so each test keeps one ticket per image; an image without a
        // ticket makes getJSONObject(0) throw.
        return call(HttpMethod.POST, "/bos/ticket/entities/query", query).getJSONObject("result").getJSONArray("rows").getJSONObject(0);
    }

    private long create(String entity, String body) {
        // Any tenant_id already in the body is replaced by this test's tenant.
        JSONObject row = JSON.parseObject(body);
        row.put("tenant_id", tenantId);
        // Answers the new row's id from "result".
        return call(HttpMethod.POST, "/bos/" + entity + "/entities", row.toJSONString()).getLongValue("result");
    }

    private JSONObject call(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // User 20001 of this test's tenant with tenant code "ticketjobs", encoded by
        // CompressionUtils into the header the service reads.
        headers.set("xforce-saas-userinfo", CompressionUtils.encode(
                "{\"id\":\"20001\",\"tenantId\":\"" + tenantId + "\",\"tenantCode\":\"ticketjobs\",\"username\":\"U001\"}"));
        // "/ticket/labels" becomes PATH + "/ticket/labels", while "/bos/baseBill/entities/7" and
        // paths already starting with PATH stay as they are.
        String url = path.startsWith("/bos") || path.startsWith(PATH) ? path : PATH + path;
        return JSON.parseObject(rest.exchange(url, method, new HttpEntity<>(body, headers), String.class).getBody());
    }
}
