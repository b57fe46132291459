// Stand-in for the message centre client (com.calnelor.apollo, not the com.ctrip Apollo config client):
// HTTP calls to the gateway host, with the Authentication header on every call.
package com.calnelor.apollo.client.http;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

public class HttpClientFactory {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final String host;
    private final String authentication;

    private HttpClientFactory(String host, String authentication) {
        this.host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        this.authentication = authentication;
    }

    public static HttpClientFactory getHttpClientFactory(String host, String authentication) {
        return new HttpClientFactory(host, authentication);
    }

    /** POSTs body to host + action; query (may be empty) is appended as the query string. */
    public String post(String action, Map<String, String> headers, String body, String query) throws IOException {
        String uri = url(action) + (query == null || query.isEmpty() ? "" : "?" + query);
        return send(HttpRequest.newBuilder(URI.create(uri)).POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8)), headers);
    }

    public String get(String action, Map<String, String> params, Map<String, String> headers) throws IOException {
        String query = params == null || params.isEmpty() ? "" : "?" + params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(url(action) + query)).GET(), headers);
    }

    private String url(String action) {
        return host + (action == null || action.isEmpty() ? "" : (action.startsWith("/") ? action : "/" + action));
    }

    private String send(HttpRequest.Builder builder, Map<String, String> headers) throws IOException {
        builder.timeout(Duration.ofSeconds(60));
        if (authentication != null) {
            builder.setHeader("Authentication", authentication);
        }
        if (headers != null) {
            headers.forEach((k, v) -> {
                if (v != null && !"Content-Length".equalsIgnoreCase(k) && !"Host".equalsIgnoreCase(k)) {
                    builder.setHeader(k, v);
                }
            });
        }
        try {
            return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
