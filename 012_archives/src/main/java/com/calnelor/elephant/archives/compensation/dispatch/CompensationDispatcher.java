/*
 * Routes compensation requests to handler beans by task. At context startup it collects every bean
 * carrying CompensationInterface into a task-keyed map. doTask then turns the request's task
 * string into a CompensationTaskEnum, looks up the handler and returns that handler's response
 * unchanged.
 */
package com.calnelor.elephant.archives.compensation.dispatch;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.compensation.annotation.CompensationInterface;
import com.calnelor.elephant.archives.compensation.enums.CompensationTaskEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.CompensationTaskRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class CompensationDispatcher implements ApplicationContextAware {

    private final static Logger log = LoggerFactory.getLogger(CompensationDispatcher.class);

    /**
     * Written only during startup in setApplicationContext and only read after that.
     */
    private final Map<CompensationTaskEnum, CompensationHandler> handlerMap = Maps.newHashMap();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        Map<String, Object> pageCodeHandlers = applicationContext.getBeansWithAnnotation(CompensationInterface.class);
        for (Map.Entry<String, Object> entry : pageCodeHandlers.entrySet()) {
            // Reads the annotation from the bean's runtime class. @Inherited lets a subclass proxy
            // still show it, and a bean whose runtime class lacks it is skipped, not registered.
            CompensationInterface compensationInterface = entry.getValue().getClass().getAnnotation(CompensationInterface.class);
            if (null != compensationInterface) {
                log.info("register CompensationInterface handler,CompensationInterface:{}", compensationInterface);
                // The cast fails at startup if an annotated bean does not implement
                // CompensationHandler, and a second bean with the same task overwrites the first.
                handlerMap.put(compensationInterface.task(), (CompensationHandler) entry.getValue());
            }
        }
    }


    public CompensationHandler getCompensationHandler(CompensationTaskEnum compensationEnum) {

        CompensationHandler compensationHandler = handlerMap.get(compensationEnum);
        // The message is formatted before the check runs, so a null key fails at getValue() before
        // ValidateUtils is reached.
        ValidateUtils.checkArgument(compensationHandler == null, String.format("任务 :%s,未找到对应未配置!", compensationEnum.getValue()));
        return compensationHandler;
    }


    public CommonResponse doTask(CompensationTaskRequest task) {

        // EnumUtil turns the request's task string into a constant. A null result is passed to
        // ValidateUtils with the raw request string in the message.
        CompensationTaskEnum compensationTaskEnum = EnumUtil.fromValue(CompensationTaskEnum.class, task.getTaskEnum());
        ValidateUtils.checkArgument(compensationTaskEnum == null, String.format("任务 :%s,未找到对应未配置!", task.getTaskEnum()));
        return getCompensationHandler(compensationTaskEnum).doTask(task);
    }

}
