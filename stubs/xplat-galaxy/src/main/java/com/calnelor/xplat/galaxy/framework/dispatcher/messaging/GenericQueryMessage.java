/* Stand-in for the xplat galaxy framework (not served). */
package com.calnelor.xplat.galaxy.framework.dispatcher.messaging;

import java.util.Collections;
import java.util.Map;

/** A query: its payload (the command), the expected response type and its meta data. */
public class GenericQueryMessage<T, R> {

    private final T payload;
    private final Class<R> responseType;
    private final Map<String, ?> metaData;

    public GenericQueryMessage(T payload, Class<R> responseType, Map<String, ?> metaData) {
        this.payload = payload;
        this.responseType = responseType;
        this.metaData = metaData == null ? Collections.emptyMap() : metaData;
    }

    public T getPayload() {
        return payload;
    }

    public Class<R> getResponseType() {
        return responseType;
    }

    public Map<String, ?> getMetaData() {
        return metaData;
    }
}
