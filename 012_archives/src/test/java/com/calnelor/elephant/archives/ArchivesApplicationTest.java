/*
 * Starts the whole archives application on a random port and checks that it answers an HTTP
 * request. management.server.port=0 also gives the management endpoints their own random port, so
 * that port cannot clash with another run.
 */
package com.calnelor.elephant.archives;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static org.junit.jupiter.api.Assertions.assertEquals;

// The service's counters need the Prometheus registry, which tests leave out unless asked.
@AutoConfigureMetrics
@SpringBootTest(classes = ArchivesApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
class ArchivesApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswersHttp() {
        // A GET on /v2/api-docs must return 200, which needs the servlet stack and a handler for
        // that path to be up.
        ResponseEntity<String> response = rest.getForEntity("/v2/api-docs", String.class);
        assertEquals(HttpStatus.OK, response.getStatusCode());
    }
}
