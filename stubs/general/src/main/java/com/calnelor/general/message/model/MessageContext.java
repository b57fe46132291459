// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.message.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** One message: for whom, its subject and its (HTML) content. */
@Getter
@Builder
public class MessageContext {
    private Long tenantId;
    private String subject;
    private List<String> receiverList;
    private String content;
}
