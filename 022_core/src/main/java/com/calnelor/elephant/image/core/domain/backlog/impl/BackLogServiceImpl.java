/*
 * Builds and stores image return log records. setImageReturnEntity assembles a BackLogEntity from
 * the caller's values and turns the type and reason codes into text. insertImageBack writes a
 * non-empty entity as a new record of the "backLog" entity class, so callers build first and
 * insert after. The only state is the injected EntityService.
 */
package com.calnelor.elephant.image.core.domain.backlog.impl;

import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.backlog.BackLogService;
import com.calnelor.elephant.image.core.repository.model.BackLogEntity;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("unchecked")
public class BackLogServiceImpl implements BackLogService {

    @Autowired
    private EntityService entityService;

    /**
     * The class definition is looked up by code on every insert; Optional.get throws
     * NoSuchElementException if no class with code "backLog" is found.
     */
    private IEntityClass getBillEntityClass() {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode("backLog");
        return optionalEntityClass.get();
    }

    @Override
    public void insertImageBack(BackLogEntity entity) {
        // An empty entity is skipped silently; otherwise it is converted to JSON by BeanUtils and
        // created under the loaded class.
        if (ValidatorUtil.isNotEmpty(entity)) {
            entityService.create(getBillEntityClass(), BeanUtils.convertJSON(entity));
        }
    }

    @Override
    public BackLogEntity setImageReturnEntity(Long tenantId, String billCode, String invoiceNo, String invoiceCode,
                                              Long imageId, Integer backType, Integer backReason, String backRemark,
                                              Long createUser, String userName, boolean isCheckBill) {
        BackLogEntity backLogEntity = new BackLogEntity();
        // Identifying values are set only when non-empty, so missing ones keep the entity's
        // defaults instead of being overwritten with empty values.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            backLogEntity.setBillCode(billCode);
        }
        if (ValidatorUtil.isNotEmpty(invoiceNo)) {
            backLogEntity.setInvoiceNo(invoiceNo);
        }
        if (ValidatorUtil.isNotEmpty(invoiceCode)) {
            backLogEntity.setInvoiceCode(invoiceCode);
        }
        if (ValidatorUtil.isNotEmpty(imageId)) {
            backLogEntity.setImageId(imageId);
        }
        // Type text stays "" when the code matches no BackTypeEnum; isCheckBill picks the check
        // description over the plain name, e.g. a check submission records getCheckDesc().
        String backTypeStr = "";
        BackTypeEnum backTypeEnum = BackTypeEnum.fromCode(backType);
        if (null != backTypeEnum) {
            if (isCheckBill) {
                backTypeStr = backTypeEnum.getCheckDesc();
            } else {
                backTypeStr = backTypeEnum.getName();
            }
        }
        backLogEntity.setReturnType(backTypeStr);

        // Reason text follows the same rule as the type: "" with no enum match, otherwise the
        // check description or the name depending on isCheckBill.
        String backReasonStr = "";
        BackReasonEnum backReasonEnum = BackReasonEnum.fromCode(backReason);
        if (null != backReasonEnum) {
            if (isCheckBill) {
                backReasonStr = backReasonEnum.getCheckDesc();
            } else {
                backReasonStr = backReasonEnum.getName();
            }
        }
        backLogEntity.setReturnReason(backReasonStr);
        // Remark, user and tenant are copied as given, even when null; the create time is stamped
        // when the entity is built, not when it is inserted.
        backLogEntity.setReturnRemark(backRemark);
        backLogEntity.setCreateTime(DateHelp.getNowDate());
        backLogEntity.setReturnUserId(createUser);
        backLogEntity.setReturnUserName(userName);
        backLogEntity.setTenant(tenantId);
        return backLogEntity;
    }
}
