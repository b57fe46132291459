/*
 * Smoke test that the full application context starts on a random port and serves HTTP.
 */
package com.calnelor.elephant.image;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;

// The service's counters register on the Prometheus registry, which tests leave out unless asked.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImageApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswersHttp() {
        // A 200 from the API docs endpoint is enough to show the web layer is up; the body is not
        // inspected.
        ResponseEntity<String> response = rest.getForEntity("/v2/api-docs", String.class);
        assertEquals(HttpStatus.OK, response.getStatusCode());
    }
}
