/*
 * Request describing one message by index, exchange and queue name, with its body and properties
 * as raw strings.
 */
package com.calnelor.elephant.image.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class HandleMessageRequest extends BaseRequest {
    private Integer indexId;
    private String exchange;
    private String queueName;
    private String message;
    private String properties;

}
