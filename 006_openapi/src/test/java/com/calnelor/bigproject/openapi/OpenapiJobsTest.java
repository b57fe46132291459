/*
 * Drives each openapi endpoint over real HTTP and checks what it leaves behind: the reply code,
 * rows in the entity store, and messages on the in.* RabbitMQ queues. Tests seed rows through
 * BillService or InEntityRepository using snake_case field codes, post JSON with post(), then pull
 * expected messages with received(). A local HTTP server answers the user-centre and organisation
 * calls, and its URLs are injected as properties before the context starts. Every queue is purged
 * before each test, so any message read belongs to the test that reads it.
 */
package com.calnelor.bigproject.openapi;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.in.core.repository.model.ScanInvoiceEntity;
import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.config.RabbitQueueConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each openapi job through its controller, down to the in.* queue it feeds. */
@SpringBootTest(classes = BigProjcetOpenapiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OpenapiJobsTest {

    /** The user centre and organisation service the purchaser is looked up in. */
    private static final HttpServer ORG_SERVICE = orgService();

    private static HttpServer orgService() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Only /token is open. The other two paths answer only when x-app-token carries
                // the T-1 that /token issues, so the client has to fetch the token before looking
                // anything up.
                boolean token = "T-1".equals(exchange.getRequestHeaders().getFirst("x-app-token"));
                // /token issues T-1 with code 1. /organizations with companyNo=P001 answers
                // company 11, org 22 and tax number PTAX-1. /companies/11 answers the name
                // Purchaser Co. Every other call, including one without the token, gets code "0".
                String body = path.equals("/token") ? "{\"code\":1,\"data\":\"T-1\"}"
                        : path.equals("/organizations") && token && exchange.getRequestURI().getQuery().contains("companyNo=P001")
                        ? "{\"code\":\"1\",\"result\":{\"content\":[{\"companyId\":\"11\",\"orgId\":\"22\",\"taxNum\":\"PTAX-1\"}]}}"
                        : path.equals("/companies/11") && token ? "{\"code\":\"1\",\"result\":{\"companyId\":\"11\",\"companyName\":\"Purchaser Co\"}}"
                        : "{\"code\":\"0\"}";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The exact byte length is sent up front, so the body goes out at a fixed length
                // rather than chunked.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs before the Spring context is built and points the three service URL properties at the
     * local server. The companies URL ends in a slash, matching the /companies/11 path the server
     * answers.
     */
    @DynamicPropertySource
    static void orgServiceUrls(DynamicPropertyRegistry registry) {
        String url = "http://127.0.0.1:" + ORG_SERVICE.getAddress().getPort();
        registry.add("tower.userCenter.url", () -> url + "/token");
        registry.add("xforce.org.getOrganizationUrl", () -> url + "/organizations");
        registry.add("xforce.org.getCompaniesUrl", () -> url + "/companies/");
    }

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private BillService billService;
    @Autowired
    private InvoiceMainService invoiceMainService;
    @Autowired
    private InEntityRepository repository;

    @BeforeEach
    void purgeQueues() {
        // With noWait false, each purge completes before the test starts, so leftovers from an
        // earlier test cannot satisfy received().
        RabbitQueueConfig.QUEUES.forEach(queue -> amqpAdmin.purgeQueue(queue, false));
    }

    /**
     * Posts under ApiV1ProjectOpenapi.PATH and parses the CommonResponse into a JSONObject. The
     * tests treat code 1 as success.
     */
    private JSONObject post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject(ApiV1ProjectOpenapi.PATH + path, new HttpEntity<>(body, headers), JSONObject.class);
    }

    private String received(String queue) {
        // Waits up to five seconds. A null message fails with the queue's name instead of a
        // NullPointerException further on.
        Message message = rabbitTemplate.receive(queue, 5000);
        assertNotNull(message, "nothing on " + queue);
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void auditPassVoidsTheBillAndTellsTheCoreServices() {
        // Seeds a bill with status 1, then approves a void (handleType 1, status 1). The bill must
        // drop to status 0, and both core queues must mention it.
        JSONObject bill = new JSONObject();
        bill.put("salesbill_no", "SB-AUDIT");
        bill.put("status", 1);
        // No audit status given, as an uploaded bill has none: the store's default (0) stands.
        billService.insertSalesbillData(bill);
        JSONObject answer = post("/disorder/receiveAuditResult",
                "{\"billCode\":\"SB-AUDIT\",\"status\":\"1\",\"workflowId\":\"W1\",\"systemOrig\":\"epm\",\"handleType\":\"1\"}");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertEquals(0, billService.selectSalesbillBySalesbillNo("SB-AUDIT").getStatus());
        assertTrue(received("in.synDataQueue").contains("SB-AUDIT"));
        assertTrue(received("in.salesbillChangeQueue").contains("SB-AUDIT"));
    }

    @Test
    void deletedTeamworkImageReleasesTheInvoice() {
        // An invoice with system_source 2 and no bill. Deleting its image (type 2) must publish to
        // the invoice pool, then send two status changes, and must clear image_to_exist to 0.
        JSONObject invoice = new JSONObject();
        invoice.put("invoice_no", "N-DEL");
        invoice.put("invoice_code", "C-DEL");
        invoice.put("system_source", 2);
        Long id = repository.create("invoice_main", invoice);
        JSONObject answer = post("/invoiceMain/imageStatusChange", "[{\"invoiceNo\":\"N-DEL\",\"invoiceCode\":\"C-DEL\",\"type\":2}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.invoicePoolQueue").contains("N-DEL"));
        // Both reads use the same queue, so the type 1 change must be sent before the type 2 one.
        assertTrue(received("in.invoiceStatusChangeQueue").contains("\"type\":1"));
        assertTrue(received("in.invoiceStatusChangeQueue").contains("\"type\":2"));
        assertEquals(0, invoiceMainService.selectInvoiceMainById(id).getImageToExist());
    }

    @Test
    void deletingAnImageOfABillUnderReviewIsRefused() {
        // A bill in configuration status 3 with an invoice and a scan row attached. Deleting the
        // image must be refused with a code other than 1, and the scan_invoice row must remain.
        JSONObject bill = new JSONObject();
        bill.put("salesbill_no", "SB-REV");
        bill.put("configuration_status", 3);
        billService.insertSalesbillData(bill);
        JSONObject invoice = new JSONObject();
        invoice.put("invoice_no", "N-REV");
        invoice.put("invoice_code", "C-REV");
        invoice.put("system_source", 2);
        invoice.put("salesbill_no", "SB-REV");
        repository.create("invoice_main", invoice);
        JSONObject scan = new JSONObject();
        scan.put("invoice_no", "N-REV");
        scan.put("invoice_code", "C-REV");
        Long scanId = repository.create("scan_invoice", scan);
        JSONObject answer = post("/invoiceMain/imageStatusChange", "[{\"invoiceNo\":\"N-REV\",\"invoiceCode\":\"C-REV\",\"type\":2}]");
        assertNotEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertNotNull(repository.byId("scan_invoice", ScanInvoiceEntity.class, scanId));
    }

    @Test
    void bookkeepingStatusGoesToItsQueue() {
        // Status A with a yyyyMMdd postingDate, the case in which a date is required.
        JSONObject answer = post("/invoiceMain/bookkeepingStatusChange",
                "[{\"invoiceCode\":\"C-BK\",\"invoiceNo\":\"N-BK\",\"status\":\"A\",\"postingDate\":\"20200202\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.bookkeepingStateQueue").contains("N-BK"));
    }

    @Test
    void paymentStatusCarriesTheBillTaxNumbers() {
        // Only the bill number is posted, so SELLER-TAX can reach the queue only by way of the
        // stored bill.
        JSONObject bill = new JSONObject();
        bill.put("salesbill_no", "SB-PAY");
        bill.put("seller_tax_no", "SELLER-TAX");
        billService.insertSalesbillData(bill);
        JSONObject answer = post("/payment/paymentStatusUpload", "[{\"salesbillNo\":\"SB-PAY\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.paymentUploadQueue").contains("SELLER-TAX"));
    }

    @Test
    void scannedImageDataIsPassedOn() {
        // The body is passed on untyped, and the image id must appear on in.lssueInvoiceQueue.
        JSONObject answer = post("/scanInvoice/receiveImageData", "[{\"imageId\":\"IMG-1\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.lssueInvoiceQueue").contains("IMG-1"));
    }

    @Test
    void getSalesbillAnswersTheBillWithItsDetails() {
        // Stored under snake_case codes and answered in camelCase: seller_no returns as sellerNo,
        // and the line's purchasing_document_number as detail[0].purchasingDocumentNumber.
        JSONObject bill = new JSONObject();
        bill.put("salesbill_no", "SB-GET");
        bill.put("seller_no", "S-GET");
        billService.insertSalesbillData(bill);
        JSONObject details = new JSONObject();
        details.put("salesbill_no", "SB-GET");
        details.put("purchasing_document_number", "PO-1");
        billService.insertSalesBillDetails(details);
        JSONObject answer = post("/bill/getSalesbill", "{\"salesbillNo\":\"SB-GET\"}");
        assertEquals("S-GET", answer.getJSONObject("result").getString("sellerNo"), answer.toJSONString());
        assertEquals("PO-1", answer.getJSONObject("result").getJSONArray("detail").getJSONObject(0).getString("purchasingDocumentNumber"));
    }

    @Test
    void uploadedVoidOfAnUnknownBillIsReportedBack() {
        // Status 0 is a void and SB-VOID was never stored, yet the reply is code 1 and the
        // settlement result carries rtype S.
        JSONObject answer = post("/bill/uploadBillData", "{\"salesBillMain\":{\"salesbillNo\":\"SB-VOID\",\"status\":\"0\"}}");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        String result = received("in.settlementResultSapQueue");
        assertTrue(result.contains("SB-VOID") && result.contains("\"rtype\":\"S\""), result);
    }

    @Test
    void uploadedBillOfACoordinatedSellerGoesToThePlatformWithBothParties() {
        // Upload for purchaser P001 and seller S002. PTAX-1 and Purchaser Co come only from the
        // local organisation server, and nothing in this test supplies 91310000000000002B, so it
        // must come from seller data already in the store.
        JSONObject answer = post("/bill/uploadBillData", "{\"salesBillMain\":{\"salesbillNo\":\"SB-UP\",\"status\":\"1\","
                + "\"salesbillType\":\"1\",\"purchaserNo\":\"P001\",\"sellerNo\":\"S002\",\"amountWithTax\":\"113\","
                + "\"taxAmount\":\"13\",\"createUser\":\"u1\",\"farmerCooperative\":\"0\",\"noCertification\":\"0\"},"
                + "\"salesBillDetails\":[{\"amountWithTax\":\"113\",\"purchasingDocumentNumber\":\"PO-1\",\"salesbillItemNo\":\"10\"}]}");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        String uploaded = received("in.uploadBillQueue");
        assertTrue(uploaded.contains("SB-UP") && uploaded.contains("91310000000000002B") && uploaded.contains("PTAX-1")
                && uploaded.contains("Purchaser Co"), uploaded);
    }

    @Test
    void postingStatusGoesToItsQueue() {
        // purchaseNo PN is sent, and the queued message must carry it as purchaseOrderItem. Status
        // C needs no postingDate.
        JSONObject answer = post("/bill/uploadBillPostingStatus", "[{\"salesbillNo\":\"SB-POST\",\"status\":\"C\",\"purchaseNo\":\"PN\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.uploadBillPostingStatusQueue").contains("\"purchaseOrderItem\":\"PN\""));
    }

    @Test
    void getSupplierAnswersAShippedSupplierWithItsCentralUsers() {
        // No supplier is created here, so S001, with tax number 91310000000000001A and central
        // user C001, must already be in the store.
        JSONObject answer = post("/supplier/getSupplierData", "{\"identifierNo\":\"S001\"}");
        assertEquals("91310000000000001A", answer.getJSONObject("result").getString("taxNo"), answer.toJSONString());
        assertEquals("C001", answer.getJSONObject("result").getJSONArray("centralUser").getJSONObject(0).getString("companyNo"));
    }

    @Test
    void savedSupplierGoesToItsQueue() {
        // Only identifierNo is set, yet the entry must still reach the queue.
        JSONObject answer = post("/supplier/saveSupplierData", "[{\"supplier\":{\"identifierNo\":\"SUP-SAVE\"}}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.saveSupplierQuery").contains("SUP-SAVE"));
    }

    @Test
    void centralUserUpdateGoesToItsQueue() {
        // A lone companyNo is enough for the update to be queued.
        JSONObject answer = post("/supplier/updateCentralUser", "{\"companyNo\":\"COMPANY-UPD\"}");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.updateCentralUserQueue").contains("COMPANY-UPD"));
    }
}
