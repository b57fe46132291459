package com.calnelor.elephant.archives;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.help.CompressionUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The entity classes the service's code names are known to the entity store and queried through its handlers. */
@AutoConfigureMetrics
@SpringBootTest(classes = ArchivesApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
class EntityStoreJobsTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void volumesAreQueriedThroughThePageCodeHandler() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\"}"));
        String found = rest.postForObject("/bos/volume/entities/query?pageCode=volume",
                new HttpEntity<>("{\"pageNo\":1,\"pageSize\":10,\"conditions\":{\"fields\":[]}}", headers), String.class);
        assertEquals("1", JSON.parseObject(found).getString("code"), found);
    }
}
