/*
 * Starts a Spring Boot app on a random port with the autoscan switched on and an in-process
 * HttpServer as the route service. The server records each request's path and body in RECEIVED,
 * and @DynamicPropertySource points xforce.tenant.service.route_service at its port before the
 * context starts. The tests check the batchScan request that reaches the server and the JSON
 * served at /request_mappings.
 */
package com.calnelor.tenant.security.autoscan;

import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The autoscan as a service loads it: switched on, its routes reach the route service and /request_mappings. */
@SpringBootTest(classes = AutoScanToRouteServiceTest.Service.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"xforce.tenant.security.autoscan.enabled=true", "xforce.tenant.security.autoscan.route-ids=9",
                "xforce.tenant.security.autoscan.route-paths=/demo", "xforce.tenant.security.auth.enable=false"})
class AutoScanToRouteServiceTest {

    // Shared by the server's handler thread and the test thread; a blocking queue lets the test
    // wait for the first request.
    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
    // Created and started during class initialization, so its port is known when routeServiceUrl
    // runs.
    private static final HttpServer ROUTE_SERVICE = routeService();

    @SpringBootApplication
    @RestController
    static class Service {
        /**
         * Its resource code demo:read is expected in the batchScan body.
         */
        @AuthorizedDefinition(resources = "demo:read")
        @GetMapping("/demo/read")
        public String read() {
            return "read";
        }

        /**
         * No HTTP method given, so the listing is expected to hold this path for GET and for POST.
         */
        @RequestMapping("/demo/any")
        public String any() {
            return "any";
        }
    }

    private static HttpServer routeService() {
        try {
            // Port 0 lets the system pick a free port; backlog 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                RECEIVED.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] body = "{\"code\":\"1\",\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The content length is the reply's byte count; the body is then written and the
                // exchange closed.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            // Unchecked so it can leave the static initializer that calls this method.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void routeServiceUrl(DynamicPropertyRegistry registry) {
        // A supplier, so the server's actual port is read when the context resolves the property.
        registry.add("xforce.tenant.service.route_service", () -> "http://127.0.0.1:" + ROUTE_SERVICE.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        ROUTE_SERVICE.stop(0);
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void routesGoToTheRouteServiceAndAreListed() throws InterruptedException {
        // Waits up to 20 s, since the scan is sent by the app after startup rather than by this
        // test.
        String sent = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(sent, "nothing reached the route service");
        assertTrue(sent.startsWith("/api/global/routes/batchScan ") && sent.contains("GET:/demo/read") && sent.contains("demo:read"), sent);
        String listed = rest.getForObject("/request_mappings", String.class);
        // "routeIds":"9" echoes the route-ids property set on the test class.
        assertTrue(listed.contains("GET:/demo/read") && listed.contains("\"routeIds\":\"9\""), listed);
    }

    @Test
    void routeWithoutMethodIsListedForEachMethod() {
        String listed = rest.getForObject("/request_mappings", String.class);
        assertTrue(listed.contains("GET:/demo/any") && listed.contains("POST:/demo/any"), listed);
    }

    @Test
    void nestedYamlCodesAreSentUnderTheirParent() {
        String listed = rest.getForObject("/request_mappings", String.class);
        assertTrue(listed.contains("\"resourceCode\":\"ticket:read\",\"resourceName\":\"读取\""), listed);
    }
}
