/*
 * Persists and queries task-file records through EntityServiceWrapper, resolving the entity class
 * by the code "taskFile" on every call. Writes convert a TaskFileEntity to JSON, and reads turn
 * field maps back into beans. selectByCondition is the shared query path and maps a Left to null,
 * which the two polling queries turn into an empty list. Those polling queries fetch the lowest
 * ids first from four source systems.
 */
package com.calnelor.elephant.wilmar.image.core.domain.taskfile.impl;

import com.calnelor.elephant.basecommon.enums.taskFile.TaskStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.taskfile.TaskFileService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 *  TaskFileService服务实现类
 * </p>
 *
 */
@Service
public class TaskFileServiceImpl implements TaskFileService {

    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Retry ceiling read from pdf.pdfMaxRetryCount, defaulting to 3 when unset. Failed tasks are
     * fetched only while retry_count is below it.
     */
    @Value("${pdf.pdfMaxRetryCount:3}")
    private Integer pdfMaxRetryCount;

    /**
     * Optional.get throws NoSuchElementException when no class is registered under "taskFile", so
     * every method here can fail that way.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("taskFile");
        return entityOpt.get();
    }

    @Override
    public Long insertTaskFile(TaskFileEntity entity) {
        Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
        // A creation failure is reported as id 0L rather than as an exception.
        if (longEither.isLeft()) {
            return 0L;
        } else {
            return longEither.get();
        }
    }

    @Override
    public TaskFileEntity selectTaskFileById(Long id) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), id);
        if (either.isLeft()) {
            return null;
        } else {
            return BeanUtils.convertObject(either.get(), TaskFileEntity.class);
        }
    }

    @Override
    public TaskFileEntity selectTaskFileByTaskId(String taskId) {
        // Exact match on task_id, with no sort or page size set.
        ConditionQueryRequest request = new RequestBuilder()
                .field("task_id", ConditionOp.eq, taskId).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        // either.get() runs without a Left check, so a failed query throws NoSuchElementException
        // instead of returning null. _2 holds the row maps.
        List<TaskFileEntity> taskFileEntityList = BeanUtils.convertObject(either.get()._2, TaskFileEntity.class);
        // When several rows share the task_id, the first row in the engine's returned order is the
        // one returned.
        if (ValidatorUtil.isEmpty(taskFileEntityList) || taskFileEntityList.size() == 0) {
            return null;
        } else {
            return taskFileEntityList.get(0);
        }
    }

    @Override
    public boolean updateById(TaskFileEntity entity) {
        // The entity's own id selects the target row, so the id must be set. The result is true
        // only for a Right.
        Either<String, Integer> updateEither = entityService.updateById(entityClass(), entity.getId(), BeanUtils.convertJSON(entity));
        return updateEither.isRight();
    }

    @Override
    public Tuple2<Integer, List<Map<String, Object>>> selectByCondition(RequestBuilder builder) {
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return null;
        } else {
            return either.get();
        }
    }

    @Override
    public void fileTransform(TaskFileEntity taskFileEntity) {
        // Only inserts the entity as a new record and discards the generated id.
        insertTaskFile(taskFileEntity);
    }

    @Override
    public List<TaskFileEntity> selectConvertingTask(String createTimeStr) {
        // Matches status IN_REC from SAP, COOPERATE_ETICKET, WGO or BMS, with ascending ids, so
        // repeated polls see the earliest tasks.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("system_orig", ConditionOp.in, IsPublicEnum.SAP.getCode(), IsPublicEnum.COOPERATE_ETICKET.getCode(), IsPublicEnum.WGO.getCode(), IsPublicEnum.BMS.getCode())
                .field("task_status", ConditionOp.eq, TaskStatusEnum.IN_REC.getCode())
                .pageSize(100)
                .sort("id", "asc");
        //前100条创建时间不早于createTimeStr的识别中任务
        if (ValidatorUtil.isNotEmpty(createTimeStr)) {
            // The bound is compared against create_time as epoch milliseconds. A blank
            // createTimeStr leaves time unfiltered.
            Date date = DateHelp.convertStrToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
            requestBuilder.field("create_time", ConditionOp.ge, date.getTime());
        }
        Tuple2<Integer, List<Map<String, Object>>> tuple2 = selectByCondition(requestBuilder);
        // A Left from selectByCondition arrives as null and becomes an empty list.
        if (tuple2 == null) {
            return Collections.emptyList();
        } else {
            return BeanUtils.convertObject(tuple2._2, TaskFileEntity.class);
        }
    }

    @Override
    public List<TaskFileEntity> selectConverFailedTask(String createTimeStr) {
        // Same four sources, but with status FAILED_REC and retry_count strictly below the
        // ceiling. With the default of 3, only counts 0, 1 and 2 match.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("system_orig", ConditionOp.in, IsPublicEnum.SAP.getCode(), IsPublicEnum.WGO.getCode(), IsPublicEnum.COOPERATE_ETICKET.getCode(), IsPublicEnum.BMS.getCode())
                .field("task_status", ConditionOp.eq, TaskStatusEnum.FAILED_REC.getCode())
                .field("retry_count", ConditionOp.lt, pdfMaxRetryCount)
                .pageSize(200)
                .sort("id", "asc");
        //前200条创建时间在createTimeStr前一天之内的识别失败任务
        if (ValidatorUtil.isNotEmpty(createTimeStr)) {
            Date date = DateHelp.convertStrToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
            // The two create_time conditions form a window one calendar day wide that ends at the
            // parsed time, with both ends inclusive.
            Date beforeDate = DateUtils.addDays(date, -1);
            requestBuilder.field("create_time", ConditionOp.ge, beforeDate.getTime());
            requestBuilder.field("create_time", ConditionOp.le, date.getTime());
        }
        Tuple2<Integer, List<Map<String, Object>>> tuple2 = selectByCondition(requestBuilder);
        // Null from a failed query becomes an empty list, so this method never returns null.
        if (tuple2 == null) {
            return Collections.emptyList();
        } else {
            return BeanUtils.convertObject(tuple2._2, TaskFileEntity.class);
        }
    }

}
