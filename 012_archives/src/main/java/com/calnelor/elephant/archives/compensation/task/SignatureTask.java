/*
 * Performs the SIGNATURE compensation task by passing three values to
 * SignatureBusiness.encryption: the request's entity ids, the current tenant id, and an entity
 * code derived from the request's entity type. The class annotation makes the dispatcher register
 * it under SIGNATURE at startup.
 */
package com.calnelor.elephant.archives.compensation.task;

import com.calnelor.elephant.archives.compensation.annotation.CompensationInterface;
import com.calnelor.elephant.archives.compensation.dispatch.CompensationHandler;
import com.calnelor.elephant.archives.compensation.enums.CompensationTaskEnum;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.facade.dto.CompensationTaskRequest;
import com.calnelor.elephant.archives.core.mq.business.SignatureBusiness;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@CompensationInterface(task = CompensationTaskEnum.SIGNATURE)
public class SignatureTask implements CompensationHandler {


    private final static Logger log = LoggerFactory.getLogger(SignatureTask.class);

    private final SignatureBusiness signatureBusiness;


    /**
     * The tenant is taken from UserInfoHolder's current context, not from the request. The
     * caller's login therefore decides which tenant's entities are processed.
     */
    @Override
    public CommonResponse doTask(CompensationTaskRequest compensationTaskRequest) {

        //entityId | tenantId | entity
        signatureBusiness.encryption(compensationTaskRequest.getEntityIds(),UserInfoHolder.get().getTenantId(),
                ArchivesTypeEnum.fromValue(compensationTaskRequest.getEntityType()).get().getEntityEnum().getValue());
        // Returned whenever encryption returns; anything it throws propagates instead of becoming
        // a failure response.
        return CommonResponse.ok("成功");
    }

    public SignatureTask(SignatureBusiness signatureBusiness) {
        this.signatureBusiness = signatureBusiness;
    }
}
