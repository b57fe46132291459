/*
 * Writes operation-log records through EntityServiceWrapper against the entity class loaded under
 * the code "operationLog". The convenience overload fills an OperationLogEntity from its arguments
 * and stamps the operation time. It then hands the entity to the entity-based overload, which
 * converts it to JSON and creates the record. Both methods carry @MainTenant.
 */
package com.calnelor.elephant.image.core.domain.operationlog.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.domain.operationlog.OperationLogService;
import com.calnelor.elephant.image.core.repository.model.OperationLogEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.control.Either;

import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 操作日志服务实现
 */
@Service
public class OperationLogServiceImpl implements OperationLogService {

    /**
     * Only path to the log entity class and to record creation.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Looked up on every insert. Optional.get throws NoSuchElementException if no class is
     * registered as operationLog, so the insert then throws instead of returning 0.
     */
    private IEntityClass entityClass(){
        Optional<IEntityClass> entityOpt =entityService.loadByCode("operationLog");
        return entityOpt.get();
    }

    /**
     * 插入数据
     *
     * @param operationLogEntity 操作日志
     * @return 新增操作日志ID，失败时为0
     */
    @Override
    @MainTenant
    public Long insertOperationLog(OperationLogEntity operationLogEntity) {
        JSONObject jsonObject = BeanUtils.convertJSON(operationLogEntity);
        Either<String, Long> either = entityService.create(entityClass(), jsonObject);
        if (either.isLeft()){
            return 0L;
        }
        return either.get();
    }

    /**
     * 插入数据-便捷接口
     *
     * @param operationEntity 实体标识
     * @param operationNo     操作单号
     * @param operationType   操作类型
     * @param operationUserName OperationUserName
     * @param remark remarks
     * @return new operationLog ID
     */
    @Override
    @MainTenant
    public Long insertOperationLog(String operationEntity, String operationNo, String operationType, String operationUserName, String remark ) {
        OperationLogEntity operationLogEntity = new OperationLogEntity();
        operationLogEntity.setOperationNo(operationNo);
        operationLogEntity.setOperationEntity(operationEntity);
        operationLogEntity.setOperationType(operationType);
        operationLogEntity.setOperationUserName(operationUserName);
        // The time is taken from the server clock at the moment of the call; callers cannot supply
        // it.
        operationLogEntity.setOperationTime(new Date());
        operationLogEntity.setRemark(remark);
        // Delegating keeps JSON conversion and the 0-on-failure rule in a single method.
        return insertOperationLog(operationLogEntity);
    }

}
