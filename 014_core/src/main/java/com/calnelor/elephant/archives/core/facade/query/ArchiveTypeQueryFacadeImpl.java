/*
 * Reads CONFIG_ARCHIVES_TYPE records through EntityServiceWrapper. The single lookup fetches by id
 * and returns null both when the lookup gives no record and when the record belongs to another
 * tenant. The counts build equality conditions on TENANT_ID, adding the type number or the number
 * and name where asked, and the store counts the matches.
 */
package com.calnelor.elephant.archives.core.facade.query;

import static com.calnelor.elephant.archives.core.business.enums.EntityEnum.CONFIG_ARCHIVES_TYPE;

import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArchiveTypeQueryFacadeImpl implements ArchiveTypeQueryFacade {

    private final EntityServiceWrapper entityServiceWrapper;

    @Override
    public ConfigArchivesType query(long tenantId, long id) {
        Either<String, Map<String, Object>> one = entityServiceWrapper.findOne(CONFIG_ARCHIVES_TYPE, id);
        // The Either holds the record map on its right side. A left value, a String, means no map
        // was returned; it is not inspected, and the method falls through to null.
        if (one.isRight()) {
            ConfigArchivesType result = ConfigArchivesType.fromOQSMap(one.get());
            // The tenant ids are compared as boxed values with Objects.equals. For example, tenant
            // 5 asking for a type stored under tenant 6 gets null rather than the record.
            return Optional.of(result)
                    .filter(t -> Objects.equals(tenantId, t.getTenantId()))
                    .orElse(null);

        }
        return null;
    }

    @Override
    public int count(long tenantId) {
        return entityServiceWrapper.countByEntityEnum(CONFIG_ARCHIVES_TYPE, new RequestBuilder().field(EntityMeta.ConfigArchivesType.TENANT_ID.code(), ConditionOp.eq, tenantId).build());
    }

    @Override
    public int count(long tenantId, String typeNo, String typeName) {
        // Three equality conditions, on tenant, type number and type name, are added to one
        // request before it is counted.
        return entityServiceWrapper.countByEntityEnum(CONFIG_ARCHIVES_TYPE,
                new RequestBuilder()
                        .field(EntityMeta.ConfigArchivesType.TENANT_ID.code(), ConditionOp.eq, tenantId)
                        .field(EntityMeta.ConfigArchivesType.TYPE_NO.code(), ConditionOp.eq, typeNo)
                        .field(EntityMeta.ConfigArchivesType.TYPE_NAME.code(), ConditionOp.eq, typeName).build());
    }

    @Override
    public int countTypeNo(long tenantId, String typeNo) {
        // Only tenant and type number are matched here, so types that share a number are counted
        // whatever their names.
        return entityServiceWrapper.countByEntityEnum(CONFIG_ARCHIVES_TYPE,
                new RequestBuilder()
                        .field(EntityMeta.ConfigArchivesType.TENANT_ID.code(), ConditionOp.eq, tenantId)
                        .field(EntityMeta.ConfigArchivesType.TYPE_NO.code(), ConditionOp.eq, typeNo).build());
    }

    public ArchiveTypeQueryFacadeImpl(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
