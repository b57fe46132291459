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
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs that read the dictionaries the service ships to the entity store. */
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EntityStoreJobsTest {

    @Autowired
    private TestRestTemplate rest;

    private static HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\"}"));
        return headers;
    }

    @Test
    void batchNumberRuleConfigAnswersFromTheShippedDictionary() {
        HttpHeaders headers = headers();
        JSONObject details = JSON.parseObject(rest.exchange("/api/image-service-saas/v1/batchNumberRule/config/enumDetails?enumValue=billType",
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        assertEquals("XS", details.getJSONArray("result").getJSONObject(0).getString("value"));
    }

    @Test
    void dataMappingIsSwitchedOffAndReadBack() {
        String id = JSON.parseObject(rest.postForObject("/bos/configDataMapping/entities",
                new HttpEntity<>("{\"entity_code\":\"salesBill\",\"enable\":1,\"tenant\":7}", headers()), String.class)).getString("result");
        JSONObject switched = JSON.parseObject(rest.postForObject("/api/image-service-saas/v1/config/enableDataMapping",
                new HttpEntity<>("{\"ids\":[" + id + "],\"ableStatus\":0}", headers()), String.class));
        assertEquals("1", switched.getString("code"), switched.toJSONString());
        JSONObject mapping = JSON.parseObject(rest.exchange("/bos/configDataMapping/entities/" + id, HttpMethod.GET,
                new HttpEntity<>(headers()), String.class).getBody());
        assertEquals("0", mapping.getJSONObject("result").getString("enable"));
    }
}
