/*
 * Writes bill operation log records through the entity service wrapper. The field-by-field
 * overload fills a BillOperationLogEntity, stamps the current time as the operation time, and
 * hands it to the entity overload. That overload converts the entity to JSON, loads the operation
 * log entity class, creates the record and returns its id.
 */
package com.calnelor.elephant.wilmar.image.core.domain.bill.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.constants.EntityConstant;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillOperationLogService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillOperationLogEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.control.Either;

import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * BillOperationLogServiceImpl
 */
@Service
public class BillOperationLogServiceImpl implements BillOperationLogService {

    @Autowired
    private EntityServiceWrapper entityService;

    private IEntityClass entityClass() {
        // The class is loaded again on each call. Optional.get throws NoSuchElementException when
        // the code has no registered class.
        Optional<IEntityClass> entityOpt = entityService.loadByCode(EntityConstant.BILL_OPERATION_LOG);
        return entityOpt.get();
    }

    /**
     * 保存单据操作日志
     */
    @Override
    public Long insertBillOperationLog(BillOperationLogEntity billOperationLogEntity) {
        JSONObject jsonObject = BeanUtils.convertJSON(billOperationLogEntity);
        Either<String, Long> either = entityService.create(entityClass(), jsonObject);
        // A Left result means creation failed. Callers then receive 0 in place of an id, and the
        // error text from the Left side is discarded.
        if (either.isLeft()) {
            return 0L;
        }

        return either.get();
    }

    /**
     * 保存单据操作日志
     */
    @Override
    public Long insertBillOperationLog(String billCode, String billEntityCode, Integer operationType, Integer pushSystem, Long operationUserId, String operationUserName, String remark) {
        BillOperationLogEntity billOperationLogEntity = new BillOperationLogEntity();
        billOperationLogEntity.setBillCode(billCode);
        billOperationLogEntity.setBillEntityCode(billEntityCode);
        billOperationLogEntity.setOperationType(operationType);
        billOperationLogEntity.setPushSystem(pushSystem);
        billOperationLogEntity.setOperationUserId(operationUserId);
        billOperationLogEntity.setOperationUserName(operationUserName);
        // The operation time comes from the server clock when this method runs; callers cannot
        // supply it.
        billOperationLogEntity.setOperationTime(new Date());
        billOperationLogEntity.setRemark(remark);
        return this.insertBillOperationLog(billOperationLogEntity);
    }
}
