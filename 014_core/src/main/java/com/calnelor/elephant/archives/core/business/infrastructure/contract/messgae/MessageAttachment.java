package com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae;

/**
 * A file attached to a message-centre message; the service sends none.
 */
public class MessageAttachment {
}
