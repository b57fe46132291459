/*
 * The callback each queue listener implements. The dispatcher invokes onMessage with the received
 * message.
 */
package com.calnelor.elephant.archives.core.mq.dispatch;

import com.calnelor.elephant.archives.core.mq.dto.MqMessage;

public interface MyMqHandler {
    void onMessage(MqMessage message);
}
