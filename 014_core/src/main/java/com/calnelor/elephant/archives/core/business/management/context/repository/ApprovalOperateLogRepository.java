/*
 * Stores and reads approval operation log entries under EntityEnum.APPROVAL_OPERATE_LOG. insertLog
 * converts the log with CommonTools.toUltraManMap and creates it. findOperateLogs filters by
 * resource code and resource id and returns raw field maps rather than entities, and its
 * three-argument overload delegates to it with no sort.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class ApprovalOperateLogRepository {
    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * either.get() on a Left throws vavr's NoSuchElementException rather than an
     * ApplicationException, and no UCenterTokenUtils audit fields are merged here.
     */
    public Long insertLog(ApprovalOperateLog operateLog) {
        Either<String, Long> either = entityServiceWrapper.create(EntityEnum.APPROVAL_OPERATE_LOG, CommonTools.toUltraManMap(operateLog));
        return either.get();
    }

    /**
     * The resource code condition uses entityEnum.getValue(); the type condition is added only
     * when type is non-null, and the sort only when orderField is not blank, with order passed
     * through as given.
     */
    public List<Map<String, Object>> findOperateLogs(EntityEnum entityEnum, Long resourceId, String type, String orderField, String order) {
        RequestBuilder builder = new RequestBuilder().field(EntityMeta.ApprovalOperateLog.RESOURCE_CODE.code(), ConditionOp.eq, entityEnum.getValue())
                .field(EntityMeta.ApprovalOperateLog.RESOURCE_ID.code(), ConditionOp.eq, resourceId);
        if (null != type) {
            builder.field(EntityMeta.ApprovalOperateLog.TYPE.code(), ConditionOp.eq, type);
        }
        if (StringUtils.isNotBlank(orderField)){
            builder.sort(orderField, order);
        }
        return entityServiceWrapper.findAllByCondition(EntityEnum.APPROVAL_OPERATE_LOG, builder.build());
    }

    /**
     * A null orderField makes the full overload skip sorting.
     */
    public List<Map<String, Object>> findOperateLogs(EntityEnum entityEnum, Long resourceId, String type){
        return findOperateLogs(entityEnum, resourceId, type, null,null);
    }
}
