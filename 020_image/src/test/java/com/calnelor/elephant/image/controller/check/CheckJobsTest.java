package com.calnelor.elephant.image.controller.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.image.ImageApplication;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckExecutor;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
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

    private static final String PATH = "/api/image-service-saas/v1/check";

    private static final String TENANT = "checkjobs";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private CheckExecutor checkExecutor;

    @Test
    void savesTwoRulesAndReadsThemBack() {
        enableRules();
        Map<String, JSONObject> configs = configs();
        assertEquals(TENANT, configs.get("base_check").getString("tenant"));
        assertEquals("exception", configs.get("base_check").getString("type"));
        assertEquals("warning", configs.get("invoice_status_check").getString("type"));
        assertTrue(configs.get("invoice_status_check").getBoolean("enable"));
        assertEquals(false, configs.get("repeat_check").getBoolean("enable"));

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

        Map<String, Map<String, String>> passed = checkExecutor.check(TENANT, "ticket", new CheckParams(ticket));
        assertEquals(new HashMap<>(), passed.get("exception"));
        assertEquals(new HashMap<>(), passed.get("warning"));

        ticket.put("invoice_no", "12AB");
        ticket.put("invoice_status", "2");
        Map<String, Map<String, String>> failed = checkExecutor.check(TENANT, "ticket", new CheckParams(ticket));
        assertEquals("发票号码[12AB]不合规：发票号码为8位纯数字", failed.get("exception").get("base_check"));
        assertEquals("发票已作废", failed.get("warning").get("invoice_status_check"));

        RuntimeException noTenant = assertThrows(RuntimeException.class,
                () -> checkExecutor.check("", "ticket", new CheckParams(ticket)));
        assertEquals("检测失败：租户ID不能为空", noTenant.getMessage());
    }

    private void enableRules() {
        assertTrue(call(HttpMethod.GET, "/init", null).getBoolean("result"));
        Map<String, JSONObject> configs = configs();
        call(HttpMethod.PUT, "/" + configs.get("base_check").getLong("id"), "{\"enable\":true,\"type\":\"exception\"}");
        call(HttpMethod.PUT, "/" + configs.get("invoice_status_check").getLong("id"), "{\"enable\":true,\"type\":\"warning\"}");
    }

    private Map<String, JSONObject> configs() {
        Map<String, JSONObject> configs = new HashMap<>();
        for (Object group : call(HttpMethod.GET, "/ticket", null).getJSONArray("result")) {
            JSONArray groupConfigs = ((JSONObject) group).getJSONArray("configs");
            groupConfigs.forEach(config -> configs.put(((JSONObject) config).getString("code"), (JSONObject) config));
        }
        return configs;
    }

    private JSONObject call(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"42\",\"tenantCode\":\"" + TENANT + "\",\"username\":\"amy\"}"));
        return JSON.parseObject(rest.exchange(PATH + path, method, new HttpEntity<>(body, headers), String.class).getBody());
    }
}
