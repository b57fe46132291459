/*
 * Data for sending a message: an application id, a payload, sender details, a group code,
 * recipients and attachments.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae;

import java.util.List;

import lombok.Data;

@Data
public class MessageContract {

    private Long appId;
    private Object param;
    private String sendUserId;
    private String senderEmail;
    private String groupCode;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean needParseUserId;

    /**
     * Recipients can be given by email, phone or user id.
     */
    private List<String> emails;
    private List<String> phones;
    private List<Long> userIds;

    private List<MessageAttachment> attachments;
}
