/*
 * Creates and deletes task-history records through the entity service. It keeps a Prometheus
 * gauge, labelled by task type, in step with them: save increments it and delete decrements it.
 * Each call resolves the entity class afresh and blocks on the returned future. Gauge errors are
 * logged and swallowed, so a metrics failure never changes the returned value.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.service.impl;

import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskHistoryService;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TaskHistory;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.prometheus.client.Gauge;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Repository;
import org.springframework.util.Assert;

@Slf4j
@Repository
@AllArgsConstructor
public class TaskHistoryServiceImpl implements TaskHistoryService {
    private final EntityServiceWrapper entityService;
    /**
     * Gauge labelled by TaskTypeEnum constant name. The inc in save and the dec in delete must
     * stay paired for the value to follow the number of stored records.
     */
    private final Gauge taskHistoryGauge;

    private IEntityClass entityClass() {
        // Looked up on every call rather than cached, and get() blocks until the lookup completes.
        return entityService.loadByCode(EntityMeta.TaskHistory.code()).get();
    }


    @Override
    @MainTenant
    public Long save(TaskHistory entity) {
        Map<String, Object> data = entity.toOQSMap();
        // The record is created before the gauge is touched, so a failing create throws and leaves
        // the gauge unchanged.
        Long result = entityService.create(entityClass(), data).get();
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(entity.getTaskType());
        try {
            taskHistoryGauge.labels(taskTypeEnum.name()).inc();
        } catch (Exception e) {
            log.error("prometheus taskHistoryGauge gauge inc error", e);
        }
        return result;
    }

    @Override
    @MainTenant
    public Integer delete(Long id) {
        Assert.notNull(id, "taskQueue's id can't be null for delete");
        // The stored record is read first because its task type chooses which gauge label to
        // decrement. A missing record returns 0 with no delete and no gauge change.
        TaskHistory taskHistory = TaskHistory.fromOQSMap(entityService.findOne(entityClass(), id).get());
        if (taskHistory == null) {
            return 0;
        }
        Integer result = entityService.deleteOne(entityClass(), id).get();
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.fromType(taskHistory.getTaskType());
        try {
            taskHistoryGauge.labels(taskTypeEnum.name()).dec();
        } catch (Exception e) {
            log.error("prometheus taskHistoryGauge gauge dec error", e);
        }
        return result;
    }
}
