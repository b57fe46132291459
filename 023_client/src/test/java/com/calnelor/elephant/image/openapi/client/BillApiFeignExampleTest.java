/*
 * Checks that the Feign-built BillApi posts a bill data request to the expected path and decodes
 * the reply into a CommonResponse. A local HTTP server echoes the request path as message and the
 * sent body as result, so the test can assert both the URL built from the Spring MVC annotations
 * and the JSON encoding of the request.
 */
package com.calnelor.elephant.image.openapi.client;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.openapi.client.annotation.ApiV1ImageOpenapi;
import com.calnelor.elephant.image.openapi.client.api.BillApi;
import com.calnelor.elephant.image.openapi.client.model.SaveBillDataRequest;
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

/** The image open-API client: bill data saved through the Feign API against a local image open API. */
class BillApiFeignExampleTest {

    @Test
    void savesBillData() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress when
        // the client is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ApiV1ImageOpenapi.PATH, exchange -> {
            String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request body is pasted into the reply unchanged, so result holds whatever JSON
            // the encoder produced, here an object whose rid is R-1.
            byte[] body = ("{\"code\":1,\"message\":\"" + exchange.getRequestURI().getPath() + "\",\"result\":" + sent + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given here sets Content-Length and must equal the number of bytes written
            // next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            BillApi api = Feign.builder().contract(new SpringMvcContract())
                    .encoder(new SpringEncoder(HttpMessageConverters::new)).decoder(new SpringDecoder(HttpMessageConverters::new))
                    .target(BillApi.class, "http://127.0.0.1:" + server.getAddress().getPort() + ApiV1ImageOpenapi.PATH);
            SaveBillDataRequest request = new SaveBillDataRequest();
            request.setRid("R-1");
            CommonResponse answer = api.saveBillData(request);
            assertEquals("/api/image-saas/openapi/v1/bill/saveBillData", answer.getMessage());
            assertEquals("R-1", ((java.util.Map<?, ?>) answer.getResult()).get("rid"));
        } finally {
            // A delay of 0 stops the server at once, so the port is freed even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
