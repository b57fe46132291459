// Stand-in for the message centre client (com.calnelor.apollo, not the com.ctrip Apollo config client):
// sends each sealed message as JSON to the message centre's HTTP endpoint.
package com.calnelor.apollo.client.netty;

import com.alibaba.fastjson.JSON;
import com.calnelor.apollo.client.http.HttpClientFactory;
import com.calnelor.apollo.msg.SealedMessage;

import java.io.IOException;
import java.util.Collections;

public class MCFactory {

    private final HttpClientFactory client;
    private final String action;

    public MCFactory(String host, String authentication, String action) {
        this.client = HttpClientFactory.getHttpClientFactory(host, authentication);
        this.action = action;
    }

    public String sendMessage(SealedMessage message) throws IOException {
        return client.post(action, Collections.singletonMap("Content-Type", "application/json;charset=UTF-8"), JSON.toJSONString(message), "");
    }
}
