/*
 * Smoke test: starts the application and checks that a data-operate query answers HTTP 200 with a
 * total of zero.
 */
package com.calnelor.elephant.wilmar.image;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A random server port and management port 0 put both the application and its management endpoints
 * on free ports, and metrics auto-configuration stays on.
 */
@SpringBootTest(classes = WilmarImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
@AutoConfigureMetrics
class WilmarImageApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswersHttp() {
        // The code none is expected to match no records, hence the total of 0.
        ResponseEntity<String> response = rest.getForEntity("/selectDataOperate?code=none&pageNo=1&pageSize=10", String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).contains("\"total\":0");
    }
}
