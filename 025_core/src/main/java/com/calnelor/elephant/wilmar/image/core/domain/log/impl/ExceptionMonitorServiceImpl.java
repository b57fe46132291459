/*
 * Stores exception-monitor records in the entity store behind EntityServiceWrapper, under the
 * entity class coded "exceptionMonitor". Records are written from ExceptionMonitorEntity through
 * BeanUtils.convertJSON and read back with BeanUtils.convertObject. selectNeedRetryException picks
 * the records still due for a retry, bounded by a configured retry limit. A failed store call
 * becomes 0, an empty list or null rather than an exception.
 */
package com.calnelor.elephant.wilmar.image.core.domain.log.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.log.ExceptionMonitorService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ExceptionMonitorEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ExceptionMonitorServiceImpl implements ExceptionMonitorService {

    @Autowired
    private EntityServiceWrapper entityService;
    /**
     * Read from exception.maxRetryCount, or 5 when unset. A record stays selectable only while its
     * retry_count is strictly below this value, so with 5 the counts 0 to 4 qualify.
     */
    @Value("${exception.maxRetryCount:5}")
    private Integer maxRetryCount;

    /**
     * Returns null when the class is not registered instead of throwing, and that null is then
     * passed on to the store calls.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("exceptionMonitor");
        if (!entityOpt.isPresent()) {
            return null;
        }
        return entityOpt.get();
    }

    @Override
    public Long insertExceptionMonitor(ExceptionMonitorEntity entity) {
        Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
        if (longEither.isLeft()) {
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public List<ExceptionMonitorEntity> selectNeedRetryException() {
        // Only rows flagged is_retry = 1 qualify, oldest create_time first, with at most 100 rows
        // per call.
        RequestBuilder builder = new RequestBuilder()
                .field("is_retry", ConditionOp.eq, 1)
                .field("retry_count", ConditionOp.lt, maxRetryCount)
                .sort("create_time", "asc")
                .pageSize(100);
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            // A mutable empty list is returned on failure.
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ExceptionMonitorEntity.class);
    }

    @Override
    public ExceptionMonitorEntity selectExceptionMonitorById(Long id) {
        if (null == id) {
            return null;
        }
        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityClass(), id);
        if (mapEither.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(mapEither.get(), ExceptionMonitorEntity.class);
    }

    @Override
    public boolean deleteExceptionMonitorById(Long tenantId, Long id) {
        // The result of deleteOne is not inspected and tenantId is not used, so the method returns
        // true whenever no exception is thrown.
        entityService.deleteOne(entityClass(), id);
        return true;
    }

    @Override
    public Integer updateExceptionMonitor(ExceptionMonitorEntity entity) {
        Either<String, Integer> either = entityService.updateById(entityClass(), entity.getId(), BeanUtils.convertJSON(entity));
        if (either.isLeft()) {
            return 0;
        }
        return either.get();
    }
}
