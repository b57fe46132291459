/*
 * Checks that RulesApi.fireRules sends a POST to the tenant's fire path. A local HttpServer at
 * ApiV1Drools.PATH echoes the request method and path back in the response message. The Feign
 * client, built with the Spring MVC contract and a converter-based encoder and decoder, targets
 * the same base path. The server runs on a free port and is stopped in finally.
 */
package com.calnelor.elephant.drools.client;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.drools.client.annotation.ApiV1Drools;
import com.calnelor.elephant.drools.client.api.RulesApi;
import com.calnelor.elephant.drools.client.model.FireRulesRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.cloud.openfeign.support.SpringMvcContract;

import feign.Feign;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The drools-service client: rules of a tenant fired through the Feign API against a local rule service. */
class RulesApiFeignExampleTest {

    @Test
    void firesTheRulesOfATenant() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ApiV1Drools.PATH, exchange -> {
            // Echoing the method and path lets the assertion check the exact mapping; code 1 is
            // CommonResponse.OK, and result is a one-item list.
            byte[] body = ("{\"code\":1,\"message\":\"" + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + "\",\"result\":[\"rule-1\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The base URL already ends in ApiV1Drools.PATH, so the interface's own mappings are
            // appended after it, giving /api/drools/v1/rules/1001/fire for 1001.
            RulesApi api = Feign.builder().contract(new SpringMvcContract())
                    .encoder(new SpringEncoder(HttpMessageConverters::new)).decoder(new SpringDecoder(HttpMessageConverters::new))
                    .target(RulesApi.class, "http://127.0.0.1:" + server.getAddress().getPort() + ApiV1Drools.PATH);
            CommonResponse answer = api.fireRules("1001", new FireRulesRequest());
            assertEquals(1, answer.getCode());
            assertEquals("POST /api/drools/v1/rules/1001/fire", answer.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
