/*
 * Receives task callbacks over HTTP and publishes each raw message body to a RabbitMQ direct
 * exchange chosen by the task type. An unknown task type is answered with a failure before
 * anything is sent. The query parameters of the current HTTP request go along as message
 * properties. RabbitmqUtils comes in through the constructor, and the injected HttpServletRequest
 * resolves to the request being handled.
 */
package com.calnelor.elephant.image.controller.task;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.TaskApi;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class TaskController implements TaskApi {

    private static final Logger log = LoggerFactory.getLogger(TaskController.class);

    @Resource
    private HttpServletRequest httpServletRequest;
    private final RabbitmqUtils rabbitmqUtils;

    @Override
    public CommonResponse callback(String taskType, @RequestBody String message) {

        log.info("接收任务类型：{}，消息体：{}", taskType, message);

        // A null from fromType gets a failed response rather than an exception, and no message is
        // published.
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskType);
        if (taskTypeEnum == null) {
            return CommonResponse.failed("不存在的任务类型");
        }
        log.info("分发消息到{}", taskTypeEnum.getName());

        // Multi-valued parameters are joined with commas, so ?a=1&a=2&b=x becomes {a="1,2",
        // b="x"}. Keys in the parameter map are unique, so toMap meets no duplicate key.
        Map<String, Object> properties = httpServletRequest.getParameterMap()
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> StringUtils.join(entry.getValue(), ",")));

        // The target is the enum's MQ name, and the body is passed on as the unparsed string
        // received.
        rabbitmqUtils.sendByDirectExchange(taskTypeEnum.getMqName(), message, properties);

        return CommonResponse.ok("接收成功");
    }

    public TaskController(RabbitmqUtils rabbitmqUtils) {
        this.rabbitmqUtils = rabbitmqUtils;
    }

}
