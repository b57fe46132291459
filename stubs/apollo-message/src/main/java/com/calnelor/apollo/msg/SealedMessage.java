// Stand-in for the message centre client (com.calnelor.apollo, not the com.ctrip Apollo config client):
// a message with its header (request name and tags) and payload.
package com.calnelor.apollo.msg;

import java.util.HashMap;
import java.util.Map;

public class SealedMessage {

    private Header header;
    private String payload;

    public SealedMessage() {
    }

    public SealedMessage(Header header, String payload) {
        this.header = header;
        this.payload = payload;
    }

    public Header getHeader() { return header; }
    public void setHeader(Header header) { this.header = header; }
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }

    public static class Header {
        private String requestName;
        private Map<String, String> others = new HashMap<>();

        public String getRequestName() { return requestName; }
        public void setRequestName(String requestName) { this.requestName = requestName; }
        public Map<String, String> getOthers() { return others; }
        public void setOthers(Map<String, String> others) { this.others = others; }
    }
}
