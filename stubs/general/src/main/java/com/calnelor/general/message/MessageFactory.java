// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.message;

import com.calnelor.general.message.enums.SendType;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.general.message.model.MessageContext;

import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/** Sends messages; e-mail goes through the application's mail server (spring.mail.*). */
public class MessageFactory {

    private final ObjectProvider<JavaMailSender> mailSender;
    private final String from;

    public MessageFactory(ObjectProvider<JavaMailSender> mailSender, String from) {
        this.mailSender = mailSender;
        this.from = from;
    }

    public CommonResponse send(SendType type, MessageContext context) {
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) {
            return new CommonResponse(CommonResponse.FAILED, "no mail server configured (spring.mail.host)");
        }
        try {
            MimeMessage message = sender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            if (from != null) {
                helper.setFrom(from);
            }
            helper.setTo(context.getReceiverList().toArray(new String[0]));
            helper.setSubject(context.getSubject());
            helper.setText(context.getContent(), true);
            sender.send(message);
            return new CommonResponse(CommonResponse.OK, "sent");
        } catch (Exception e) {
            return new CommonResponse(CommonResponse.FAILED, e.getMessage());
        }
    }
}
