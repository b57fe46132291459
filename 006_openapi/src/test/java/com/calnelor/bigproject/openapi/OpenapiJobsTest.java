package com.calnelor.bigproject.openapi;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.repository.InEntityRepository;
import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.config.RabbitQueueConfig;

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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each openapi job through its controller, down to the in.* queue it feeds. */
@SpringBootTest(classes = BigProjcetOpenapiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OpenapiJobsTest {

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
        RabbitQueueConfig.QUEUES.forEach(queue -> amqpAdmin.purgeQueue(queue, false));
    }

    private JSONObject post(String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject(ApiV1ProjectOpenapi.PATH + path, new HttpEntity<>(body, headers), JSONObject.class);
    }

    private String received(String queue) {
        Message message = rabbitTemplate.receive(queue, 5000);
        assertNotNull(message, "nothing on " + queue);
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void auditPassVoidsTheBillAndTellsTheCoreServices() {
        JSONObject bill = new JSONObject();
        bill.put("salesbill_no", "SB-AUDIT");
        bill.put("status", 1);
        bill.put("audit_status", 0);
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
        JSONObject invoice = new JSONObject();
        invoice.put("invoice_no", "N-DEL");
        invoice.put("invoice_code", "C-DEL");
        invoice.put("system_source", 2);
        Long id = repository.create("invoice_main", invoice);
        JSONObject answer = post("/invoiceMain/imageStatusChange", "[{\"invoiceNo\":\"N-DEL\",\"invoiceCode\":\"C-DEL\",\"type\":2}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.invoicePoolQueue").contains("N-DEL"));
        assertTrue(received("in.invoiceStatusChangeQueue").contains("\"type\":1"));
        assertTrue(received("in.invoiceStatusChangeQueue").contains("\"type\":2"));
        assertEquals(0, invoiceMainService.selectInvoiceMainById(id).getImageToExist());
    }

    @Test
    void bookkeepingStatusGoesToItsQueue() {
        JSONObject answer = post("/invoiceMain/bookkeepingStatusChange",
                "[{\"invoiceCode\":\"C-BK\",\"invoiceNo\":\"N-BK\",\"status\":\"A\",\"postingDate\":\"20200202\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.bookkeepingStateQueue").contains("N-BK"));
    }

    @Test
    void paymentStatusCarriesTheBillTaxNumbers() {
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
        JSONObject answer = post("/scanInvoice/receiveImageData", "[{\"imageId\":\"IMG-1\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.lssueInvoiceQueue").contains("IMG-1"));
    }

    @Test
    void getSalesbillAnswersTheBillWithItsDetails() {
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
        JSONObject answer = post("/bill/uploadBillData", "{\"salesBillMain\":{\"salesbillNo\":\"SB-VOID\",\"status\":\"0\"}}");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        String result = received("in.settlementResultSapQueue");
        assertTrue(result.contains("SB-VOID") && result.contains("\"rtype\":\"S\""), result);
    }

    @Test
    void postingStatusGoesToItsQueue() {
        JSONObject answer = post("/bill/uploadBillPostingStatus", "[{\"salesbillNo\":\"SB-POST\",\"status\":\"C\",\"purchaseNo\":\"PN\"}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.uploadBillPostingStatusQueue").contains("\"purchaseOrderItem\":\"PN\""));
    }

    @Test
    void getSupplierAnswersItsCentralUsers() {
        JSONObject supplier = new JSONObject();
        supplier.put("identifier_no", "SUP-1");
        supplier.put("tax_no", "SUP-TAX");
        repository.create("supplier", supplier);
        JSONObject user = new JSONObject();
        user.put("identifier_no", "SUP-1");
        user.put("company_no", "COMPANY-1");
        repository.create("central_user", user);
        JSONObject answer = post("/supplier/getSupplierData", "{\"taxNo\":\"SUP-TAX\"}");
        assertEquals("COMPANY-1", answer.getJSONObject("result").getJSONArray("centralUser").getJSONObject(0).getString("companyNo"),
                answer.toJSONString());
    }

    @Test
    void savedSupplierGoesToItsQueue() {
        JSONObject answer = post("/supplier/saveSupplierData", "[{\"supplier\":{\"identifierNo\":\"SUP-SAVE\"}}]");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.saveSupplierQuery").contains("SUP-SAVE"));
    }

    @Test
    void centralUserUpdateGoesToItsQueue() {
        JSONObject answer = post("/supplier/updateCentralUser", "{\"companyNo\":\"COMPANY-UPD\"}");
        assertEquals(1, answer.getIntValue("code"), answer.toJSONString());
        assertTrue(received("in.updateCentralUserQueue").contains("COMPANY-UPD"));
    }
}
