/*
 * Counts the CONFIG_ACCOUNT_DATA_TYPE records that belong to one tenant. It builds a request with
 * a single equality condition using RequestBuilder and hands it to
 * EntityServiceWrapper.countByEntityEnum, which does the counting in the entity store. The class
 * keeps no state apart from the injected wrapper.
 */
package com.calnelor.elephant.archives.core.facade.query;

import static com.calnelor.elephant.archives.core.business.enums.EntityEnum.CONFIG_ACCOUNT_DATA_TYPE;

import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AccountDataTypeQueryFacadeImpl implements AccountDataTypeQueryFacade {

    private final EntityServiceWrapper entityServiceWrapper;

    @Override
    public int count(long tenantId) {
        // The request carries one condition: the field code from
        // EntityMeta.ConfigArchivesType.TENANT equals tenantId. For example, tenant 7 counts only
        // records whose value in that field is 7.
        return entityServiceWrapper.countByEntityEnum(CONFIG_ACCOUNT_DATA_TYPE, new RequestBuilder().field(EntityMeta.ConfigArchivesType.TENANT.code(), ConditionOp.eq, tenantId).build());
    }

    public AccountDataTypeQueryFacadeImpl(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
