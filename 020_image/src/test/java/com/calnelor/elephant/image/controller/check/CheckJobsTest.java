/*
 * Exercises the ticket check rules end to end. Rule configs are initialised and edited over the
 * check API, system settings go through the entity store, and outside records are posted to the
 * gateway. Tickets are then run through CheckExecutor directly. Each result maps a level
 * ("exception" or "warning") to a rule code and then to a message, so a passing ticket shows empty
 * maps. JUnit creates a new instance for each test method, so the instance fields tenant and run
 * give each test its own rules and records.
 */
package com.calnelor.elephant.image.controller.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.image.ImageApplication;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Same configuration as ImageApplicationTest, so both run on one cached context.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CheckJobsTest {

    /**
     * Root of the check API; call adds it in front of every path that does not start with /bos.
     */
    private static final String PATH = "/api/image-service-saas/v1/check";

    // A tenant of each test's own: the check rules are per tenant.
    private final String tenant = "checkjobs" + System.nanoTime();

    // The tenant id and tax numbers the outside servers' records name; each run takes its own, since the
    // service caches the answers.
    private final long run = System.nanoTime() % 100000000L;

    /**
     * Both numbers pad run to ten digits after a fixed eight-digit prefix. For example, run 1234
     * gives buyer 913100000000001234 and seller 913200000000001234, eighteen characters each.
     */
    private final String buyer = String.format("91310000%010d", run), seller = String.format("91320000%010d", run);

    /**
     * Base URL of the tenant gateway; post sends the test's records to its data endpoints.
     */
    @Value("${xforce.tenant.gateway}")
    private String gateway;

    @Autowired
    private TestRestTemplate rest;

    /**
     * Called directly, so tests can pass any ticket fields without going through an upload.
     */
    @Autowired
    private CheckExecutor checkExecutor;

    @Test
    void savesTwoRulesAndReadsThemBack() {
        // init must answer true before configs are read. enableRules then sets base_check to the
        // exception level and invoice_status_check to the warning level.
        enableRules();
        Map<String, JSONObject> configs = configs();
        // A config's tenant is the tenantCode from call's header, not its tenantId "42".
        assertEquals(tenant, configs.get("base_check").getString("tenant"));
        assertEquals("exception", configs.get("base_check").getString("type"));
        assertEquals("warning", configs.get("invoice_status_check").getString("type"));
        assertTrue(configs.get("invoice_status_check").getBoolean("enable"));
        // A rule that was not touched stays disabled after init.
        assertEquals(false, configs.get("repeat_check").getBoolean("enable"));

        // An update to id 1 must be refused with the message 配置不存在.
        JSONObject missing = call(HttpMethod.PUT, "/1", "{\"enable\":true}");
        assertEquals("配置不存在", missing.getString("message"));
    }

    @Test
    void checksTicketsWithTheSavedRules() {
        enableRules();
        JSONObject ticket = new JSONObject();
        ticket.put("ticket_code", "ticketInvoice");
        ticket.put("invoice_type", "s");
        ticket.put("invoice_code", "3100231130");
        ticket.put("invoice_no", "12345678");
        ticket.put("purchaser_tax_no", "91310000MA1FL00010");
        ticket.put("seller_tax_no", "91310000MA1FL00028");
        ticket.put("invoice_date", 1700000000000L);
        ticket.put("amount_without_tax", "100.00");
        ticket.put("tax_amount", "13.00");
        ticket.put("invoice_status", "1");

        // A ticket with an eight-digit numeric invoice number and status "1" passes both rules;
        // both level maps are present but empty.
        Map<String, Map<String, String>> passed = checkExecutor.check(tenant, "ticket", new CheckParams(ticket));
        assertEquals(new HashMap<>(), passed.get("exception"));
        assertEquals(new HashMap<>(), passed.get("warning"));

        // The same ticket object is changed in place, so only these two fields differ in the
        // second run.
        ticket.put("invoice_no", "12AB");
        ticket.put("invoice_status", "2");
        Map<String, Map<String, String>> failed = checkExecutor.check(tenant, "ticket", new CheckParams(ticket));
        // Each failure is filed under the level its config chose: base_check as an exception,
        // invoice_status_check as a warning.
        assertEquals("发票号码[12AB]不合规：发票号码为8位纯数字", failed.get("exception").get("base_check"));
        assertEquals("发票已作废", failed.get("warning").get("invoice_status_check"));

        // An empty tenant makes the executor throw a RuntimeException with this message.
        RuntimeException noTenant = assertThrows(RuntimeException.class,
                () -> checkExecutor.check("", "ticket", new CheckParams(ticket)));
        assertEquals("检测失败：租户ID不能为空", noTenant.getMessage());
    }

    @Test
    void checksGoodsAndRemarksAgainstThePostedWhitelist() {
        // Both whitelist rules are switched on with empty settings; the remark rule is limited to
        // ticketInvoice by its system setting.
        enable("", "goods_whitelist_check", "remark_whitelist_check");
        systemSettings("remark_whitelist_check", "{\"ticketCodes\":[\"ticketInvoice\"]}");
        // The whitelist is posted for tenant run and the buyer's tax number, with sellerTaxNo
        // "ALL". ticket() carries the same tenant_id and purchaser_tax_no, which ties the ticket
        // to this whitelist.
        post("whitelistRules", Map.of("tenantId", run, "purchaserTaxNo", buyer, "sellerTaxNo", "ALL", "itemInfos", List.of(
                Map.of("itemKeywordType", "1", "itemKeyword", "蔬菜(1010101010000000000)"), Map.of("itemKeywordType", "2", "itemKeyword", "项目/工程"))));
        // Tax code 1010101010000000000 with remark 项目A passes. The second ticket, with its other
        // tax code and remark 合同B, fails both rules at once.
        assertEquals(new HashMap<>(), check(ticket("s", "项目A", seller), "1010101010000000000").get("exception"));
        Map<String, String> failed = check(ticket("s", "合同B", seller), "1010101020000000000").get("exception");
        assertEquals("发票明细税编未列入税编白名单，请核实发票或到【白名单管理】页面检查配置规则。", failed.get("goods_whitelist_check"));
        assertEquals("发票备注未包含完整的备注信息，请核实发票或到【白名单管理】页面检查配置规则。", failed.get("remark_whitelist_check"));
        // Passing "" gives one detail with an empty goods_tax_no rather than an empty list, and
        // the goods rule reports that case with its own message.
        assertEquals("发票明细的税编为空，请验真后重试！", check(ticket("s", "项目A", seller), "").get("exception").get("goods_whitelist_check"));
    }

    @Test
    void checksThatTheSupplierCooperatesAndBackfilledTheInvoice() {
        // The only setting is notCooperateInvoice true. The companies and the coordination link
        // buyer company run+1 in tenant run with seller company run+2 in tenant run+1.
        enable("{\"notCooperateInvoice\":true}", "purchase_cooperate_check");
        post("companies", Map.of("companyId", run + 1, "hostTenantId", run, "taxNum", buyer), Map.of("companyId", run + 2, "hostTenantId", run + 1, "taxNum", seller));
        post("coordinations", Map.of("purchaserTenantId", run, "purchaserCompanyId", run + 1, "sellerTenantId", run + 1, "sellerCompanyId", run + 2));
        // The purchase invoice matches ticket()'s invoice code 3100231130 and number 12345678.
        post("purchaseInvoices", Map.of("tenantId", run, "invoiceCode", "3100231130", "invoiceNo", "12345678", "bizOrderNo", "PO" + run));
        assertEquals(new HashMap<>(), check(ticket("s", "", seller)).get("exception"));
        // Replacing the prefix gives a tax number that no posted company holds; with run 1234 it
        // is 913300000000001234.
        assertEquals("当前供应商未注册协同平台，请联系供应商退票重开。",
                check(ticket("s", "", buyer.replace("91310000", "91330000"))).get("exception").get("purchase_cooperate_check"));
        JSONObject notBackfilled = ticket("s", "", seller);
        // With a different invoice number the supplier still cooperates, but no purchase invoice
        // matches.
        notBackfilled.put("invoice_no", "87654321");
        assertEquals("供应商未回填发票，请联系供应商回填发票", check(notBackfilled).get("exception").get("purchase_cooperate_check"));
    }

    @Test
    void checksTheTicketAgainstThePurchasersTaxpayerQualification() {
        enable("", "taxpayer_qualification_type_check");
        // Qualification type "1" allows ticketInvoice:s; the buyer's company is then posted with
        // that type.
        systemSettings("taxpayer_qualification_type_check",
                "{\"taxpayerQualificationTypeChecks\":[{\"taxpayerQualificationType\":\"1\",\"ticketCodes\":[\"ticketInvoice:s\"]}]}");
        post("companies", Map.of("tenantId", run, "taxNum", buyer, "taxpayerQualificationType", 1));
        // For this buyer, invoice type s passes and type c is refused.
        assertEquals(new HashMap<>(), check(ticket("s", "", seller)).get("exception"));
        assertEquals("此发票购方公司纳税人资格类型不允许此发票类型，请核实",
                check(ticket("c", "", seller)).get("exception").get("taxpayer_qualification_type_check"));
        JSONObject unknownBuyer = ticket("c", "", seller);
        // No company was posted with this purchaser tax number, so there is no qualification to
        // check and the ticket passes.
        unknownBuyer.put("purchaser_tax_no", seller);
        assertEquals(new HashMap<>(), check(unknownBuyer).get("exception"));
    }

    @Test
    void recordsAnExceptionWhenTheCustomCheckServerCannotBeReached() {
        // No rule is enabled through enable here; only this system setting is posted. Its URL
        // points at loopback port 1, which the test relies on being unreachable.
        systemSettings("custom_check", "{\"httpUrl\":\"http://127.0.0.1:1/check\"}");
        // The failed call is recorded as the rule's exception message rather than thrown out of
        // check.
        assertEquals("定制检测异常，请重试;", check(ticket("s", "", seller)).get("exception").get("custom_check"));
    }

    /**
     * settings is put as a string, so it travels as JSON text inside the config JSON; "" means no
     * settings.
     */
    private void enable(String settings, String... codes) {
        assertTrue(call(HttpMethod.GET, "/init", null).getBoolean("result"));
        Map<String, JSONObject> configs = configs();
        for (String code : codes) {
            JSONObject config = JSON.parseObject("{\"enable\":true,\"type\":\"exception\"}");
            config.put("settings", settings);
            call(HttpMethod.PUT, "/" + configs.get(code).getLong("id"), config.toJSONString());
        }
    }

    private void systemSettings(String code, String settings) {
        // This goes through the /bos entity store path, which call leaves unprefixed; the category
        // is "ticket", the same one the checks run under.
        call(HttpMethod.POST, "/bos/checkSystemConfig/entities", new JSONObject(Map.of("tenant", tenant, "category", "ticket", "code", code,
                "settings", settings)).toJSONString());
    }

    private void post(String kind, Object... records) {
        // The records are sent as one JSON array of maps; the response is ignored.
        rest.postForObject(gateway + "/data/" + kind, List.of(records), String.class);
    }

    private JSONObject ticket(String invoiceType, String remark, String sellerTaxNo) {
        // Map.of is immutable, so it is copied into a HashMap to let tests change fields later.
        // tenant_id run and tenant_code tenant tie the ticket to this test's gateway records and
        // rules.
        return new JSONObject(new HashMap<>(Map.of("tenant_id", run, "tenant_code", tenant, "ticket_code", "ticketInvoice", "invoice_type",
                invoiceType, "invoice_code", "3100231130", "invoice_no", "12345678", "purchaser_tax_no", buyer, "seller_tax_no", sellerTaxNo,
                "remark", remark)));
    }

    private Map<String, Map<String, String>> check(JSONObject ticket, String... goodsTaxNos) {
        CheckParams params = new CheckParams(ticket);
        // One detail is added per tax number, in order; when none is given, details is an empty
        // list.
        params.put("details", Stream.of(goodsTaxNos).map(taxNo -> Map.of("goods_tax_no", taxNo)).collect(Collectors.toList()));
        return checkExecutor.check(tenant, "ticket", params);
    }

    private void enableRules() {
        assertTrue(call(HttpMethod.GET, "/init", null).getBoolean("result"));
        Map<String, JSONObject> configs = configs();
        call(HttpMethod.PUT, "/" + configs.get("base_check").getLong("id"), "{\"enable\":true,\"type\":\"exception\"}");
        call(HttpMethod.PUT, "/" + configs.get("invoice_status_check").getLong("id"), "{\"enable\":true,\"type\":\"warning\"}");
    }

    private Map<String, JSONObject> configs() {
        Map<String, JSONObject> configs = new HashMap<>();
        // /ticket answers groups of configs. These are flattened into one map keyed by code, and a
        // later duplicate code replaces an earlier one.
        for (Object group : call(HttpMethod.GET, "/ticket", null).getJSONArray("result")) {
            JSONArray groupConfigs = ((JSONObject) group).getJSONArray("configs");
            groupConfigs.forEach(config -> configs.put(((JSONObject) config).getString("code"), (JSONObject) config));
        }
        return configs;
    }

    private JSONObject call(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Every API call is made as user 7 of tenant id 42, with the test's own tenantCode.
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"42\",\"tenantCode\":\"" + tenant + "\",\"username\":\"amy\"}"));
        // GET calls pass a null body; /bos paths are sent as given and all others go under PATH.
        return JSON.parseObject(rest.exchange(path.startsWith("/bos") ? path : PATH + path, method, new HttpEntity<>(body, headers), String.class).getBody());
    }
}
