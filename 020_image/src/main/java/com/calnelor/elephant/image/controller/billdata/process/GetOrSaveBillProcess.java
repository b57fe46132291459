/*
 * Finds a bill by its code within the current user's tenant, in the entity named by the bill type
 * code, and creates the bill when none is found and the request allows creation. check runs first
 * and needs both codes plus a bill type that loads. process then runs a single query and returns
 * an existing row unchanged, or builds, saves and re-reads a new record.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetOrSaveBillRequest;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields.ExtFieldsReceiveFacade;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 按单据号查询单据，不存在且允许创建时新建单据
 */
@Service
public class GetOrSaveBillProcess extends AbstractProcess<GetOrSaveBillRequest, Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(GetOrSaveBillProcess.class);

    /**
     * baseFacade does the query, the create and the read-back; entityServiceWrapper is used only
     * to check the bill type; extFieldsReceiveFacade maps request extension values onto bill
     * fields.
     */
    private final BaseFacade baseFacade;
    private final EntityServiceWrapper entityServiceWrapper;
    private final ExtFieldsReceiveFacade extFieldsReceiveFacade;

    public GetOrSaveBillProcess(BaseFacade baseFacade, EntityServiceWrapper entityServiceWrapper, ExtFieldsReceiveFacade extFieldsReceiveFacade) {
        this.baseFacade = baseFacade;
        this.entityServiceWrapper = entityServiceWrapper;
        this.extFieldsReceiveFacade = extFieldsReceiveFacade;
    }

    @Override
    protected void check(GetOrSaveBillRequest request) throws ValidationException {
        // The parent checks run before the code checks, so failures of the base request rules are
        // reported first.
        super.check(request);
        checkEmpty(request.getBillCode(), "单据号不能为空");
        checkEmpty(request.getBillTypeCode(), "单据类型不能为空");

        // Any failure while loading the bill type is reported as the single message that the type
        // does not exist, and the original exception is dropped.
        try {
            entityServiceWrapper.loadByCode(request.getBillTypeCode());
        } catch (Exception e) {
            throw new ValidationException("单据类型不存在");
        }
    }

    @Override
    protected CommonResponse<Map<String, Object>> process(GetOrSaveBillRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();


        // Tenant and bill code are filtered together, and the page size is 1 because only the
        // first match is used.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, user.getTenantId())
                .field(EntityMeta.BaseBill.BILL_CODE.code(), ConditionOp.eq, request.getBillCode())
                .pageSize(1)
                .build();

        DataCollection<Map<String, Object>> mapDataCollection = baseFacade.findByCondition(request.getBillTypeCode(), queryRequest);

        // When nothing is found and isCreated is false, the call still succeeds but carries only a
        // not-found message, so callers must inspect the payload.
        if (mapDataCollection.getRowNum() == 0 && !request.isCreated()) {
            return CommonResponse.ok("未查询到单据：" + request.getBillCode());
        }

        // An existing bill is returned as stored even when isCreated is true and ext values are
        // supplied; ext is applied only on creation.
        if (mapDataCollection.getRowNum() > 0) {
            return CommonResponse.ok("单据已存在", mapDataCollection.getRows().get(0));
        }

        JSONObject bill = new JSONObject();
        bill.put(EntityMeta.BaseBill.BILL_CODE.code(), request.getBillCode());
        bill.put(EntityMeta.BaseBill.BILL_TYPE_CODE.code(), request.getBillTypeCode());
        bill.put(EntityMeta.BaseBill.CALCULATE_STATUS.code(), CalculateStatus._1.getCode());
        bill.put(EntityMeta.BaseBill.IS_PUBLIC.code(), IsPublic._2.getCode());

        // Extension fields are merged after the base keys, so a mapped key equal to the bill code,
        // type or status field would replace that value.
        if (ValidatorUtil.isNotEmpty(request.getExt())) {
            bill.putAll(extFieldsReceiveFacade.getExtFields(user.getTenantId(), ReceiveFilterEnums.BILL, request.getExt()));
        }

        // Creator fields are written after the ext merge, so they always come from the current
        // user and cannot be overridden by request extensions.
        bill.put(EntityMeta.BaseBill.CREATE_USER_CODE.code(), user.getUserCode());
        bill.put(EntityMeta.BaseBill.BILL_CREATE_USER.code(), user.getUserName());
        bill.put(EntityMeta.BaseBill.BILL_CREATE_TIME.code(), System.currentTimeMillis());

        Long id = baseFacade.create(request.getBillTypeCode(), bill);

        // The new record is read back by its returned id, so the response holds the stored entity
        // rather than the locally built map.
        Map<String, Object> entity = baseFacade.findOne(request.getBillTypeCode(), id);
        return CommonResponse.ok("单据创建成功", entity);
    }

}
