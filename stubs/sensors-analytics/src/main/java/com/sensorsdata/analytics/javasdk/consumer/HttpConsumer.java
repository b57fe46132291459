// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.consumer;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Posts a list of events as a JSON array to the server URL. */
class HttpConsumer {
    private final HttpClient client = HttpClient.newHttpClient();
    private final String serverUrl;
    private final int timeoutSec;

    HttpConsumer(String serverUrl, int timeoutSec) {
        this.serverUrl = serverUrl;
        this.timeoutSec = timeoutSec > 0 ? timeoutSec : 3;
    }

    int post(List<Map<String, Object>> messages, Map<String, String> headers) throws Exception {
        // Plain JSON here; the SDK posts gzipped, base64 data_list form fields instead.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(serverUrl)).timeout(Duration.ofSeconds(timeoutSec))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(messages), StandardCharsets.UTF_8));
        headers.forEach(builder::header);
        return client.send(builder.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
