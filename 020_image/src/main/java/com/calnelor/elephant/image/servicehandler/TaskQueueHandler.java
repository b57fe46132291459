/*
 * Answers condition-search queries tagged with the code "taskQueue" by passing the query request
 * to the task facade. Each returned TaskQueueEntity row is turned into a key-value map, and the
 * maps are returned together with the facade's row count.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * description  任务队列查询
 */
@Service
public class TaskQueueHandler extends CommonEntityServiceHandler {

    private final TaskFacade taskFacade;

    /**
     * The dispatcher invokes this method only when the message metadata entry 'code' equals
     * 'taskQueue'.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('taskQueue')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        DataCollection<TaskQueueEntity> taskResult = taskFacade.findByCondition(cmd.getConditionQueryRequest());
        // Each entity is converted through BeanUtils.convertJSON and cast to a map, keeping the
        // facade's row order.
        List<Map<String, Object>> taskQueues = taskResult.getRows().stream().map(entity -> (Map<String, Object>) BeanUtils.convertJSON(entity)).collect(Collectors.toList());
        // This method always returns the Right side; the count comes from getRowNum, not from the
        // size of the converted list.
        return Either.right(new Tuple2<>(taskResult.getRowNum(), taskQueues));
    }

    /**
     * Spring supplies the facade through this constructor, and the field is final so it is never
     * replaced.
     */
    public TaskQueueHandler(TaskFacade taskFacade) {
        this.taskFacade = taskFacade;
    }

}
