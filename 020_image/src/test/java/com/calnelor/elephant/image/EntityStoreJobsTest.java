package com.calnelor.elephant.image;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs that read the dictionaries the service ships to the entity store. */
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EntityStoreJobsTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void batchNumberRuleConfigAnswersFromTheShippedDictionary() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\"}"));
        JSONObject details = JSON.parseObject(rest.exchange("/api/image-service-saas/v1/batchNumberRule/config/enumDetails?enumValue=billType",
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        assertEquals("XS", details.getJSONArray("result").getJSONObject(0).getString("value"));
    }
}
