/*
 * Builds the service's whole RabbitMQ layout as one Declarables bean, which a RabbitAdmin in the
 * context declares on the broker. A direct exchange, a topic exchange, a dead-letter exchange and
 * its queue come first. Each named work queue is then made durable, given dead-letter arguments
 * and bound to the direct exchange with its own name as the routing key. A message rejected or
 * expired on any of them is routed to the dead-letter queue.
 */
package com.calnelor.elephant.wilmar.image.config;

import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The exchanges the service sends through and the queues it sends to, each queue bound to the
 * direct exchange under its own name; dead letters go to their own exchange and queue.
 */
@Configuration
public class RabbitConfig {

    @Bean
    public Declarables wilmarImageQueues() {
        DirectExchange direct = new DirectExchange(RabbitmqQueue.DIRECT_EXCHANGE);
        DirectExchange deadLetter = new DirectExchange(RabbitmqQueue.IMAGE_DEAD_LETTER_EXCHANGE);
        Queue deadLetterQueue = new Queue(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE);
        // A mutable ArrayList because the loop below appends to it; List.of alone cannot grow.
        List<Declarable> all = new ArrayList<>(List.of(direct, deadLetter, deadLetterQueue,
                new TopicExchange(RabbitmqQueue.TOPIC_EXCHANGE),
                BindingBuilder.bind(deadLetterQueue).to(deadLetter).with(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE)));
        // One literal name sits among the constants; it is declared and bound the same way as the
        // others.
        Stream.of(RabbitmqQueue.IMAGE_MQ_LOG_QUEUE, RabbitmqQueue.IMAGE_API_LOG_QUEUE, RabbitmqQueue.IMAGE_PUB_SUB_LOG_QUEUE,
                "billBatchReuploadQueue", RabbitmqQueue.BILL_TICKET_EXCEPTION_QUEUE, RabbitmqQueue.CHECK_TICKET_EXCE_WARN_QUEUE,
                RabbitmqQueue.SYNC_IN_LSSUE_INVOICE_QUEUE, RabbitmqQueue.RE_CHECK_BILL_TICKET_QUEUE,
                RabbitmqQueue.SYNC_BILL_TICKET_ORG_ID_QUEUE, RabbitmqQueue.SYNC_IMAGE_DELETE_INFO_QUEUE,
                RabbitmqQueue.SYNC_IMAGE_TICKET_QUEUE, RabbitmqQueue.SYNC_IMAGE_UPLAOD_INFO_QUEUE,
                RabbitmqQueue.SYNC_ORIG_BACK_HANDLE_RESULT_QUEUE, RabbitmqQueue.SYNC_TICKET_STATUS_QUEUE)
                .forEach(name -> {
                    // If a queue already exists on the broker with other arguments, declaring it
                    // with these fails, so changing them needs that queue removed first.
                    Queue queue = QueueBuilder.durable(name).deadLetterExchange(RabbitmqQueue.IMAGE_DEAD_LETTER_EXCHANGE)
                            .deadLetterRoutingKey(RabbitmqQueue.IMAGE_DEAD_LETTER_QUEUE).build();
                    all.add(queue);
                    // Sending to the direct exchange with a queue's name as routing key reaches
                    // exactly that queue.
                    all.add(BindingBuilder.bind(queue).to(direct).with(name));
                });
        return new Declarables(all);
    }
}
