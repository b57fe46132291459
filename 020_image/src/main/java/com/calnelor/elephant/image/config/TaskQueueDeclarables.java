package com.calnelor.elephant.image.config;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;

import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarable;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The callback queues of the outside tasks (task/{taskType}/callback sends each result to its task
 * type's queue through directExchange, routing key = queue name), declared with their bindings.
 */
@Configuration
public class TaskQueueDeclarables {

    @Bean
    public Declarables taskCallbackQueues() {
        // The exchange must match SyncQueueDeclarables' declaration of "directExchange" in name
        // and flags.
        DirectExchange exchange = new DirectExchange("directExchange");
        List<Declarable> declarables = new ArrayList<>();
        declarables.add(exchange);
        // There is one durable queue per enum constant, so adding a task type declares its queue.
        // Two constants with the same mqName share one queue.
        for (TaskTypeEnum type : TaskTypeEnum.values()) {
            Queue queue = new Queue(type.getMqName(), true);
            Binding binding = BindingBuilder.bind(queue).to(exchange).with(type.getMqName());
            declarables.add(queue);
            declarables.add(binding);
        }
        return new Declarables(declarables);
    }
}
