package stubs.outside;

import com.alibaba.fastjson.JSON;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.user.UserDto;
import com.calnelor.feign.tenant.user.UserFeignClient;
import feign.RequestInterceptor;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.pubsub.PubSubSettings;
import com.calnelor.elephant.basecommon.system.bireport.BiReportUtils;
import com.calnelor.elephant.basecommon.system.bireport.ReportDataEntity;
import com.calnelor.elephant.basecommon.system.bireport.ReportTypeEnum;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.DiscernUrlSettings;
import com.calnelor.elephant.basecommon.system.paas.DroolsUtils;
import com.calnelor.elephant.basecommon.system.paas.ImageCloudUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.PaasTokenUtils;
import com.calnelor.elephant.basecommon.system.paas.PdfImageUtils;
import com.calnelor.elephant.basecommon.system.paas.SystemPaasSettings;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The services' callers (017 utilities, 026 tenant user-centre clients) against this program, set up under
 * the setting names the services' application.yml use.
 */
@SpringBootTest(classes = {OutsideServersApplication.class, CallersTest.Callers.class},
        webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "outside.callback-delay-millis=0")
class CallersTest {

    private static final int PORT = freePort();

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        String here = "http://127.0.0.1:" + PORT;
        registry.add("server.port", () -> PORT);
        registry.add("xforce.paas.tokenUrl", () -> here + "/paas/token");
        registry.add("xforce.paas.clientId", () -> "elephant-image");
        registry.add("xforce.paas.secret", () -> "image-secret");
        registry.add("xforce.paas.selectSysOrgUrl", () -> here + "/paas/{tenantId}/orgs");
        registry.add("xforce.paas.droolsFireUrl", () -> here + "/rules/{useID}/fire");
        registry.add("xforce.paas.checkBlacklistUrl", () -> here + "/paas/{tenant-id}/blacklist/check");
        registry.add("xforce.paas.checkSensitiveWordsUrl", () -> here + "/paas/{tenant-id}/sensitive-words/check");
        registry.add("xforce.paas.pdfTranForm", () -> here + "/api/{tenantId}/document-process/v1/pdf-tranform-multiple-async");
        registry.add("xforce.paas.pdfCallbackUrl", () -> here + "/test/callback");
        registry.add("xforce.paas.discern.sendUrls[0]", () -> here + "/api/{tenant-id}/cognition/v1/tasks/invoice-general-pro");
        registry.add("xforce.paas.discern.getUrl", () -> here + "/api/{tenant-id}/cognition/v1/tasks");
        registry.add("xforce.janus.gatewayHost", () -> here + "/janus");
        registry.add("xforce.janus.sendVerifyAction", () -> "invoice-verify");
        registry.add("xforce.janus.verifyResultDownloadAction", () -> "invoice-verify-result");
        registry.add("openapi.wilmar.salesbillInfoUrl", () -> here + "/partner/salesbill");
        registry.add("openapi.wilmar.syncSapArchiveUrl", () -> here + "/partner/sap-archive");
        registry.add("bi.server.address", () -> here);
        registry.add("xforce.tenant.service.tenant_service", () -> here);
        registry.add("xforce.tenant.service.tenant_service_global", () -> here);
        registry.add("feign.autoconfiguration.jackson.enabled", () -> true);
    }

    @Import({SystemPaasSettings.class, DiscernUrlSettings.class, PubSubSettings.class, OpenapiWilmarSettings.class,
            PaasTokenUtils.class, OrgUtils.class, DroolsUtils.class, ImageCloudUtils.class, PdfImageUtils.class,
            VerifyUtils.class, OpenapiWilmarUtils.class, BiReportUtils.class, CallbackReceiver.class})
    @EnableFeignClients(clients = {UserFeignClient.class, com.calnelor.feign.global.user.UserFeignClient.class})
    static class Callers {
        /** The app token every user-centre call carries, as the services' token interceptor sends it. */
        @Bean
        RequestInterceptor appToken(PaasTokenUtils tokens) {
            return template -> template.header("x-app-token", tokens.getLoginToken());
        }
    }

    /** Stands for the service's task callback endpoint. */
    @RestController
    static class CallbackReceiver {
        static final BlockingQueue<Map<String, Object>> RECEIVED = new ArrayBlockingQueue<>(10);

        @PostMapping("/test/callback")
        public String callback(@RequestBody Map<String, Object> result) {
            RECEIVED.add(result);
            return "ok";
        }
    }

    @Autowired
    private SystemPaasSettings paas;
    @Autowired
    private OrgUtils orgUtils;
    @Autowired
    private DroolsUtils droolsUtils;
    @Autowired
    private ImageCloudUtils imageCloudUtils;
    @Autowired
    private PdfImageUtils pdfImageUtils;
    @Autowired
    private VerifyUtils verifyUtils;
    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;
    @Autowired
    private BiReportUtils biReportUtils;
    @Autowired
    private UserFeignClient userFeignClient;
    @Autowired
    private com.calnelor.feign.global.user.UserFeignClient globalUserFeignClient;

    @TempDir
    File folder;

    @Test
    void orgLookUpCarriesTheTokenItsLoginGot() {
        JSONArray orgs = orgUtils.getOrgs(10001L, Map.of("taxNum", "91310000MA1FL00001"));
        assertThat(orgs).hasSize(1);
        assertThat(orgs.getJSONObject(0).getString("companyName")).isEqualTo("演示科技有限公司");

        paas.setSecret("wrong");
        try {
            assertThatThrownBy(() -> orgUtils.getOrgs(10001L, Map.of("taxNum", "91310000MA1FL00002")))
                    .isInstanceOf(ElephantException.class);
        } finally {
            paas.setSecret("image-secret");
        }
    }

    @Test
    void userCentreAnswersTheUserWithItsOrgsAndTheUsersOfARole() {
        ResponseEntity<UserDto> user = userFeignClient.info(10001L, 20001L, null, null, 16);
        assertThat(user.getCode()).isEqualTo("1");
        assertThat(user.getResult().getCurrentOrgs()).extracting("orgId").containsExactlyInAnyOrder(40001L, 40002L);

        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantCode("demo");
        query.setRoleCode("archives_admin");
        ResponseEntity<Page<UserDto>> users = globalUserFeignClient.page(query, PageRequest.of(0, 50));
        assertThat(users.getResult().getContent()).extracting(UserDto::getUserCode).containsExactly("U001");
    }

    @Test
    void ruleEngineAnswersTheHitsOfTheScene() {
        JSONObject invoice = new JSONObject();
        invoice.put("ticket_code", "invoice");
        JSONObject other = new JSONObject();
        other.put("ticket_code", "ticketOther");

        assertThat(droolsUtils.fire("check_ticket_is_support_verify", 1, "10001", List.of(invoice)).getJSONObject(0)
                .getBooleanValue("flag")).isTrue();
        assertThat(droolsUtils.fire("check_ticket_is_support_verify", 1, "10001", List.of(other))).isEmpty();
    }

    @Test
    void ocrTaskIsAnsweredWithTheTextOfThePdf() throws Exception {
        String taskId = JSON.parseObject(imageCloudUtils.invoiceGeneralPro(0, 10001L, 7L, pdf("Invoice 12345678"), "pdf"))
                .getString("taskId");

        JSONObject result = null;
        for (int i = 0; i < 50 && (result == null || result.getIntValue("discernStatus") == Tasks.WORKING); i++) {
            Thread.sleep(100);
            result = JSON.parseArray(imageCloudUtils.getBatchTaskId(10001L, new String[]{taskId})).getJSONObject(0);
        }
        assertThat(result.getIntValue("discernStatus")).isEqualTo(Tasks.DONE);
        assertThat(result.getString("reserved")).isEqualTo("7");
        assertThat(result.getString("text")).contains("Invoice 12345678");
    }

    @Test
    void pdfTransformPostsThePageImagesToTheCallback() throws Exception {
        CallbackReceiver.RECEIVED.clear();
        String taskId = pdfImageUtils.pdfTranForm(10001L, "demo", pdf("page one"), "bill");

        Map<String, Object> result = CallbackReceiver.RECEIVED.poll(10, TimeUnit.SECONDS);
        assertThat(result).containsEntry("taskId", taskId).containsEntry("discernStatus", Tasks.DONE);
        List<?> images = (List<?>) result.get("images");
        assertThat(images).hasSize(1);
        byte[] png = new URL(String.valueOf(images.get(0))).openStream().readAllBytes();
        assertThat(new String(png, 1, 3)).isEqualTo("PNG");
    }

    @Test
    void aKnownInvoiceIsVerifiedWithItsStoredDataAndAMadeUpOneIsNotFound() {
        VerifyEntity invoice = new VerifyEntity();
        invoice.setInvoiceCode("031001900111");
        invoice.setInvoiceNo("87654321");
        invoice.setPaperDrewDate("20240301");
        invoice.setAmountWithoutTax("500");
        invoice.setCheckCode("567890");
        JSONObject verified = verifyResult(invoice);
        assertThat(verified.getString("code")).isEqualTo(Verification.ACCEPTED);
        assertThat(verified.getJSONObject("result").getJSONObject("invoiceMain").getString("purchaserName")).isEqualTo("演示贸易有限公司");

        invoice.setInvoiceNo("11112222");
        assertThat(verifyResult(invoice).getString("code")).isEqualTo(Verification.NOT_FOUND);
    }

    @Test
    void blackListAndSensitiveWordsAreCheckedAgainstTheTenantsLists() {
        List<Long> orgs = List.of(40001L);
        assertThat(verifyUtils.checkBlacklistAndTax(10001L, "91310000MA1FLBLACK", orgs)).containsExactly("91310000MA1FLBLACK");
        assertThat(verifyUtils.checkBlacklistAndTax(10001L, "91310000MA1FL00009", orgs)).isEmpty();

        assertThat(verifyUtils.checkSensitiveWordAndTax(10001L, "备注：赌博用品", orgs)).extracting(hit -> hit.getString("word"))
                .containsExactly("赌博");
        assertThat(verifyUtils.checkSensitiveWordAndTax(10001L, "办公用品", orgs)).isEmpty();
    }

    @Test
    void partnerLookUpAndPostAreAnswered() {
        JSONObject bill = openapiWilmarUtils.checkSalesbill(10001L, "JDEMO2024010001");
        assertThat(bill.getString("orderNo")).isEqualTo("PO001");
        assertThat(bill.getString("currencyKey")).isEqualTo("CNY");

        assertThat(openapiWilmarUtils.syncBillTicketInfoForSAP(10001L, "B001", Map.of("billCode", "B001"))).contains("\"code\":1");
    }

    @Test
    void biReportComesBackAsPdf() throws Exception {
        ReportDataEntity report = ReportDataEntity.builder().reportCode("voucher").data(Map.of("billCode", "B001"))
                .rerpotTypeEnum(ReportTypeEnum.PDF).build();
        byte[] pdf = biReportUtils.getBiResponse(report, "xforce-saas-token", "any").bytes();
        try (PDDocument document = PDDocument.load(pdf)) {
            assertThat(document.getNumberOfPages()).isEqualTo(1);
        }
    }

    private JSONObject verifyResult(VerifyEntity invoice) {
        String taskId = JSON.parseObject(verifyUtils.sendVerifyRequest(10001L, invoice)).getString("result");
        return JSON.parseObject(verifyUtils.getVerifyResult(10001L, taskId));
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A one-page PDF with the text, as a file URL. */
    private String pdf(String text) throws Exception {
        File file = new File(folder, text.replace(' ', '-') + ".pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            document.save(file);
        }
        return file.toURI().toString();
    }
}
