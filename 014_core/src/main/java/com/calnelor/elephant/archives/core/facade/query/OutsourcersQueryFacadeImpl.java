/*
 * Answers outsourcer queries against the OUTSOURCERS entity through EntityServiceWrapper. The
 * count methods build equality conditions limited to the current user's tenant from
 * UserInfoHolder. query loads one record by id and returns it only when its tenant matches the
 * given one.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.entity.Outsourcers;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class OutsourcersQueryFacadeImpl implements OutsourcersQueryFacade {

    private final EntityServiceWrapper entityService;
    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Both parameters have the same type. The count methods use the first one and query uses the
     * second.
     */
    public OutsourcersQueryFacadeImpl(final EntityServiceWrapper entityService, EntityServiceWrapper entityServiceWrapper) {
        this.entityService = entityService;
        this.entityServiceWrapper = entityServiceWrapper;
    }

    @Override
    public Integer countByCode(String code, Long excluderId) {
        RequestBuilder builder = new RequestBuilder()
                .field("outsourcers_storage_code", ConditionOp.eq, code)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        if (excluderId != null) {
            builder.field("id", ConditionOp.ne, excluderId);
        }
        return entityService.countByEntityEnum(EntityEnum.OUTSOURCERS, builder.build());
    }

    @Override
    public Integer countByName(String name, Long excluderId) {
        RequestBuilder builder = new RequestBuilder().field("outsourcers_name", ConditionOp.eq, name)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        if (excluderId != null) {
            builder.field("id", ConditionOp.ne, excluderId);
        }
        return entityService.countByEntityEnum(EntityEnum.OUTSOURCERS, builder.build());
    }

    @Override
    public Outsourcers query(long tenantId, long id) {
        Either<String, Map<String, Object>> one = entityServiceWrapper.findOne(EntityEnum.OUTSOURCERS, id);
        if (one.isRight()) {
            Outsourcers result = Outsourcers.fromOQSMap(one.get());
            return Optional.of(result).filter(t -> Objects.equals(tenantId, t.getTenantId()))
                    .orElse(null);
        }
        return null;
    }
}
