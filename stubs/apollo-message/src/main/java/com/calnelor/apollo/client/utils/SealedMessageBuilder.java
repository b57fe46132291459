// Stand-in for the message centre client (com.calnelor.apollo, not the com.ctrip Apollo config client).
package com.calnelor.apollo.client.utils;

import com.calnelor.apollo.msg.SealedMessage;

import java.util.HashMap;
import java.util.Map;

public class SealedMessageBuilder {

    /** The tags go into the header's others map. */
    public static SealedMessage buildSealedMessage(String requestName, Map<String, String> tags, String message) {
        SealedMessage.Header header = new SealedMessage.Header();
        header.setRequestName(requestName);
        if (tags != null) {
            header.setOthers(new HashMap<>(tags));
        }
        return new SealedMessage(header, message);
    }
}
