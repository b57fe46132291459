/*
 * Declares the direct exchange "directExchange" as one Spring bean of AMQP declarables. It also
 * declares one queue for each name in QUEUES, plus a binding that routes that queue's own name to
 * it. Names equal to either of two RabbitmqQueue constants get durable queues with the image
 * dead-letter exchange and routing key. The others use the plain Queue constructor.
 */
package com.calnelor.bigproject.openapi.config;

import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The queues this service sends to on "directExchange" (RabbitmqUtils.sendByDirectExchange), each
 * bound under its own name.
 */
@Configuration
public class RabbitQueueConfig {

    public static final List<String> QUEUES = Arrays.asList("in.uploadBillPostingStatusQueue",
            "in.settlementResultSapQueue", "in.updateMatchingAmountQueue", "in.disOrderQueue", "in.uploadBillQueue",
            "in.invoicePoolQueue", "in.invoiceStatusChangeQueue", "in.paymentUploadQueue", "in.lssueInvoiceQueue",
            "in.saveSupplierQuery", "in.updateCentralUserQueue", "in.salesbillChangeQueue", "in.synDataQueue",
            "in.unLockCoordinationQueue", "in.bookkeepingStateQueue", "imageApiLogQueue");

    @Bean
    public Declarables openapiQueues() {
        // DirectExchange(name) takes the Spring AMQP defaults, which are durable and not
        // auto-deleted. These must agree with any other declaration of "directExchange", because
        // the broker refuses a redeclaration whose arguments differ.
        DirectExchange exchange = new DirectExchange("directExchange");
        List<Declarable> declarables = new ArrayList<>();
        declarables.add(exchange);
        for (String name : QUEUES) {
            // The image services declare these two with their dead-letter exchange; a declaration must match theirs.
            Queue queue = name.equals(RabbitmqQueue.IMAGE_API_LOG_QUEUE) || name.equals(RabbitmqQueue.SYNC_IN_LSSUE_INVOICE_QUEUE)
                    ? QueueBuilder.durable(name).deadLetterExchange(RabbitmqQueue.IMAGE_DEAD_LETTER_EXCHANGE)
                            .deadLetterRoutingKey(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE).build()
                    : new Queue(name);
            declarables.add(queue);
            // The routing key is the queue name itself. A direct send that uses a queue name as
            // its key therefore reaches that queue alone, and two entries with the same name would
            // share one queue.
            declarables.add(BindingBuilder.bind(queue).to(exchange).with(name));
        }
        return new Declarables(declarables);
    }
}
