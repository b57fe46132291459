/*
 * Persists task queue entries through the DAO and keeps Prometheus metrics in step with them. A
 * gauge labelled by task type rises on each successful save and falls on each successful delete. A
 * summary labelled by type and tenant records how long a deleted entry existed. Compensate and
 * initiate handlers are taken from the Spring context as the first bean whose validator accepts
 * the type, and are remembered per type in two maps. initiate chains handler lookup, entity
 * building and save, so initiated tasks are counted just like directly saved ones.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.service.impl;

import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.PagingHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskCompensate;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskInitiate;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.TaskCompensateResult;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.repository.dao.TaskQueueDao;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.elephant.image.core.repository.model.TaskQueueExample;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Repository
public class TaskQueueServiceImpl implements TaskQueueService {

    private static final Logger log = LoggerFactory.getLogger(TaskQueueServiceImpl.class);

    /**
     * Per-type cache filled lazily by getTaskCompensate; a type with no matching bean is stored
     * with a null value, so later calls return null without scanning the context again.
     */
    private final Map<TaskTypeEnum, TaskCompensate> taskCompensateCaches = new HashMap<TaskTypeEnum, TaskCompensate>();

    /**
     * Per-type cache of initiate handlers, filled lazily by getTaskInitiate in the same way.
     */
    private final Map<TaskTypeEnum, TaskInitiate> taskInitiateCaches = new HashMap<TaskTypeEnum, TaskInitiate>();


    private final TaskQueueDao taskQueueDao;

    private final ApplicationContext applicationContext;

    /**
     * taskQueueGauge is labelled by task type name; taskSummary is labelled by task type name and
     * tenant id, in that order.
     */
    private final Gauge taskQueueGauge;
    private final Summary taskSummary;


    @Override
    public DataCollection<TaskQueueEntity> findByCondition(ConditionQueryRequest request) {

        // Limit and offset come from the request's page size and page number via PagingHelp; the
        // count and the select both use this same example.
        TaskQueueExample example = new TaskQueueExample();
        example.setLimit(PagingHelp.getRow(request.getPageSize()));
        example.setOffset(PagingHelp.getOffSet(request.getPageNo(), request.getPageSize()));
        TaskQueueExample.Criteria criteria = example.createCriteria();
        // With no field conditions the criteria stays empty, so the count and the page cover every
        // row.
        if (ValidatorUtil.isEmpty(request.getConditions().getFields())) {
            return new DataCollection((int) taskQueueDao.countByExample(example), taskQueueDao.selectByExample(example));
        }
        // Each condition is matched by its code; return only ends the current lambda call and
        // moves on to the next condition, and a code matching no branch adds no restriction.
        request.getConditions().getFields().forEach(fieldCondition -> {


            if (EntityMeta.TaskQueue.TASK_TYPE.code().equals(fieldCondition.getCode())) {
                // TASK_TYPE accepts several values and matches any of them.
                criteria.andTaskTypeIn(fieldCondition.getValue());
                return;
            }

            // TASK_ID, TARGET_ID and TENANT_ID use only the first value; TARGET_ID and TENANT_ID
            // parse it as a long.
            if (EntityMeta.TaskQueue.TASK_ID.code().equals(fieldCondition.getCode())) {
                criteria.andTaskIdEqualTo(fieldCondition.getValue().get(0));
                return;
            }
            if (EntityMeta.TaskQueue.TARGET_ID.code().equals(fieldCondition.getCode())) {
                criteria.andTargetIdEqualTo(Long.parseLong(fieldCondition.getValue().get(0)));
                return;
            }
            if (EntityMeta.TaskQueue.CREATE_TIME.code().equals(fieldCondition.getCode())) {
                // CREATE_TIME needs exactly two values, start and end as epoch milliseconds, e.g.
                // ["1000","2000"] becomes a between on those two dates; with any other count it
                // adds nothing and falls through to the tenant check, which its code does not
                // match.
                if (fieldCondition.getValue().size() == Integer.valueOf(2)) {
                    criteria.andCreateTimeBetween(new Date(Long.parseLong(fieldCondition.getValue().get(0))),
                            new Date(Long.parseLong(fieldCondition.getValue().get(1))));
                    return;
                }
            }

            if (EntityMeta.TaskQueue.TENANT_ID.code().equals(fieldCondition.getCode())) {
                criteria.andTenantIdEqualTo(Long.parseLong(fieldCondition.getValue().get(0)));
                return;
            }

        });

        // All matched conditions are ANDed in one criteria; the count is cast down to int for
        // DataCollection.
        return new DataCollection((int) taskQueueDao.countByExample(example), taskQueueDao.selectByExample(example));
    }


    @Override
    public List<TaskQueueEntity> findByTypeAndCreateTime(String type, Date createTime, int limit) {
        // Returns at most limit entries of the given type created at or before createTime; no
        // ordering is set on the example.
        TaskQueueExample example = new TaskQueueExample();
        example.createCriteria().andTaskTypeEqualTo(type).andCreateTimeLessThanOrEqualTo(createTime);
        example.setLimit(limit);
        return taskQueueDao.selectByExample(example);
    }

    @Override
    public Long save(TaskQueueEntity taskQueueEntity) {

        // Missing timestamps are filled in, so a new entry's update time equals its create time
        // unless the caller set it.
        if (taskQueueEntity.getCreateTime() == null) {
            taskQueueEntity.setCreateTime(new Date());
        }

        if (taskQueueEntity.getUpdateTime() == null) {
            taskQueueEntity.setUpdateTime(taskQueueEntity.getCreateTime());
        }

        taskQueueDao.insertSelective(taskQueueEntity);
        // The id is read from the entity after the insert; a value of 0 or less is reported as 0
        // and the gauge is left unchanged.
        if (taskQueueEntity.getId() <= Long.valueOf(0)) {
            return Long.valueOf(0);
        }

        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskQueueEntity.getTaskType());

        // Metric failures are logged and swallowed, so the row stays saved and its id is still
        // returned.
        try {
            taskQueueGauge.labels(taskTypeEnum.name()).inc();
        }catch (Exception e) {
            log.error("prometheus taskQueueGauge gauge inc error",e);
        }
        return taskQueueEntity.getId();
    }

    @Override
    public Integer update(TaskQueueEntity taskQueueEntity) {

        // Only non-null fields are written, matched by primary key, and the DAO's row count is
        // returned as is.
        Assert.notNull(taskQueueEntity.getId(), "taskQueue's id can't be null for update");

        return taskQueueDao.updateByPrimaryKeySelective(taskQueueEntity);
    }

    @Override
    public Integer delete(Long id) {
        Assert.notNull(id, "taskQueue's id can't be null for delete");

        // The entry is read before deletion because its type, tenant and create time are needed
        // for the metrics once the row is gone; a missing row returns 0.
        TaskQueueEntity taskQueueEntity = taskQueueDao.selectByPrimaryKey(id);
        if (taskQueueEntity == null) {
            return 0;
        }
        int count = taskQueueDao.deleteByPrimaryKey(id);
        // A delete that removed nothing returns 0 without touching the metrics, which keeps the
        // gauge in line with the increments made by save.
        if(count <= 0){
            return 0;
        }
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskQueueEntity.getTaskType());

        try {
            taskQueueGauge.labels(taskTypeEnum.name()).dec();
            // Observes the entry's lifetime in milliseconds between its create time and now,
            // labelled by type and tenant; a failure here is logged and the delete count is still
            // returned.
            taskSummary.labels(taskTypeEnum.name(),taskQueueEntity.getTenantId().toString())
                    .observe(DateHelp.getLocalDateTimeBetween(LocalDateTime.now(), DateHelp.date2LocalDateTime(taskQueueEntity.getCreateTime()), DateHelp.DateBetweenEnum.MILLIS));
        }catch (Exception e) {
            log.error("prometheus taskQueueGauge gauge dec error",e);
        }
        return count;
    }

    @Override
    public TaskCompensate getTaskCompensate(TaskTypeEnum taskTypeEnum) {

        // Uses containsKey rather than a null check, so a cached null also short-circuits the bean
        // scan.
        if (taskCompensateCaches.containsKey(taskTypeEnum)) {
            return taskCompensateCaches.get(taskTypeEnum);
        }

        // Every TaskCompensate bean is scanned; if several accept the type, the first one the
        // stream meets is kept.
        Map<String, TaskCompensate> taskCompensates = applicationContext.getBeansOfType(TaskCompensate.class);

        if(taskCompensates == null ){
            return null;
        }

        TaskCompensate taskCompensate =  taskCompensates.values().stream().filter(tc -> tc.validator(taskTypeEnum)).findFirst().orElse(null);

        taskCompensateCaches.put(taskTypeEnum,taskCompensate);
        return taskCompensate;

    }

    @Override
    public TaskCompensateResult compensate(TaskTypeEnum taskTypeEnum, TaskQueueEntity taskQueueEntity) {

        TaskCompensate taskCompensate = getTaskCompensate(taskTypeEnum);
        // Resolution goes through the cache, so the context is scanned only on the first call for
        // each type.
        return taskCompensate.compensate(taskQueueEntity);
    }

    @Override
    public TaskInitiate getTaskInitiate(TaskTypeEnum taskTypeEnum) {
        if (taskInitiateCaches.containsKey(taskTypeEnum)) {
            return taskInitiateCaches.get(taskTypeEnum);
        }

        Map<String, TaskInitiate> taskInitiates = applicationContext.getBeansOfType(TaskInitiate.class);
        if(taskInitiates == null ){
            return null;
        }

        // Follows the same first-accepting-bean rule as getTaskCompensate.
        TaskInitiate taskInitiate =  taskInitiates.values().stream().filter(tc -> tc.validator(taskTypeEnum)).findFirst().orElse(null);

        taskInitiateCaches.put(taskTypeEnum,taskInitiate);
        return taskInitiate;
    }

    @Override
    public Long initiate(TaskTypeEnum taskTypeEnum, ProcessContext processContext) {
        TaskInitiate taskInitiate = getTaskInitiate(taskTypeEnum);

        TaskQueueEntity taskQueueEntity = taskInitiate.initiate(processContext);
        // A handler that returns no entity yields 0, the same value save returns for an entry
        // without a positive id.
        if(taskQueueEntity == null ){
            return Long.valueOf(0);
        }
        // Going through save also fills default timestamps and increments the gauge for the type.
        return save(taskQueueEntity);
    }

    /**
     * All dependencies come in through the constructor and are kept in final fields.
     */
    public TaskQueueServiceImpl(TaskQueueDao taskQueueDao
            ,ApplicationContext applicationContext, Gauge taskQueueGauge, Summary taskSummary) {
        this.taskQueueDao = taskQueueDao;
        this.applicationContext = applicationContext;
        this.taskQueueGauge = taskQueueGauge;
        this.taskSummary = taskSummary;

    }
}
