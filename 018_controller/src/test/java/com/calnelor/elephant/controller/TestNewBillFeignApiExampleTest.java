/*
 * Checks that the Feign API's calls reach the expected HTTP paths. A local HttpServer answers
 * every path under /testNewBill/, and the client uses the Spring MVC contract with Spring's
 * converter-based encoder and decoder. The test reads bill 7 and saves bill 8. The server is
 * stopped in finally, so a failing assertion does not leave it running.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.TestNewBill;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.cloud.openfeign.support.SpringMvcContract;

import feign.Feign;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The sample Feign API against a server answering its paths the way the generated service does. */
class TestNewBillFeignApiExampleTest {

    @Test
    void readsAndSavesThroughTheFeignApi() throws Exception {
        // Port 0 picks a free port, which is read back below to build the target URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/testNewBill/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // substring(17) drops the 17-character prefix /testNewBill/get/, so /testNewBill/get/7
            // answers with id 7; every other path answers with data true.
            byte[] body = (path.startsWith("/testNewBill/get/") ? "{\"code\":0,\"data\":{\"id\":" + path.substring(17) + "}}"
                    : "{\"code\":0,\"data\":true}").getBytes(StandardCharsets.UTF_8);
            // SpringDecoder uses the JSON content type to pick a converter for the R body.
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestNewBillFeignApi api = Feign.builder().contract(new SpringMvcContract())
                    .encoder(new SpringEncoder(HttpMessageConverters::new)).decoder(new SpringDecoder(HttpMessageConverters::new))
                    .target(TestNewBillFeignApi.class, "http://127.0.0.1:" + server.getAddress().getPort());
            R found = api.getById(7L);
            assertEquals(7, ((Map<?, ?>) found.getData()).get("id"));
            TestNewBill bill = new TestNewBill();
            bill.setId(8L);
            assertEquals(true, api.save(bill).getData());
        } finally {
            server.stop(0);
        }
    }
}
