/*
 * Records an audit row for each insert, update or delete of base data. Each method checks its
 * required strings with ValidatorUtil and returns 0 without writing when one is empty. Otherwise
 * it fills a new DataOperateLogEntity with the operate-type code from OperateTypeEnum, the current
 * time and the operator name, then hands it to DataOperateLogDao.insertSelective. The methods
 * share no state beyond the injected DAO and can be called in any order.
 */
package com.calnelor.elephant.image.core.domain.dataoperatelog.impl;

import com.calnelor.elephant.basecommon.enums.dataoperatelog.OperateTypeEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.dataoperatelog.DataOperateLogService;
import com.calnelor.elephant.image.core.repository.dao.DataOperateLogDao;
import com.calnelor.elephant.image.core.repository.model.DataOperateLogEntity;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataOperateLogServiceImpl implements DataOperateLogService {

    @Autowired
    private DataOperateLogDao dataOperateLogDao;

    @Override
    public int insertOperateLog(Long tenantId, String description, String code, String originalValue, String createUserName) {
        // code, originalValue and createUserName are required, but description and tenantId are
        // not checked, so a row can be written with no description. The 0 returned here is the
        // same value a zero-row insert would give, so callers cannot tell a skipped log from a
        // failed one.
        if(ValidatorUtil.isEmpty(code) || ValidatorUtil.isEmpty(originalValue) || ValidatorUtil.isEmpty(createUserName)){
            return 0;
        }
        DataOperateLogEntity operateLogEntity = new DataOperateLogEntity();
        // The tenant is set only when ValidatorUtil counts it as not empty; otherwise the field
        // stays null on the new entity.
        if(ValidatorUtil.isNotEmpty(tenantId)){
            operateLogEntity.setTenantId(tenantId);
        }
        operateLogEntity.setDescription(description);
        operateLogEntity.setOperateType(OperateTypeEnum.INSERT.getCode());
        operateLogEntity.setOperateUserName(createUserName);
        operateLogEntity.setOriginalValue(originalValue);
        operateLogEntity.setOperateTime(new Date());
        operateLogEntity.setCode(code);
        // Returns the DAO's insertSelective result unchanged.
        return dataOperateLogDao.insertSelective(operateLogEntity);
    }

    @Override
    public Integer updateOperate(Long tenantId, String description, String code, String originalValue, String changeValue, String updateUserName) {
        // Update logs also require changeValue; this is the only method that fills both the before
        // and after values.
        if(ValidatorUtil.isEmpty(code) || ValidatorUtil.isEmpty(originalValue) || ValidatorUtil.isEmpty(changeValue) || ValidatorUtil.isEmpty(updateUserName)){
            return 0;
        }
        DataOperateLogEntity dataOperateLogEntity = new DataOperateLogEntity();
        if(ValidatorUtil.isNotEmpty(tenantId)){
            dataOperateLogEntity.setTenantId(tenantId);
        }
        dataOperateLogEntity.setDescription(description);
        dataOperateLogEntity.setCode(code);
        dataOperateLogEntity.setOriginalValue(originalValue);
        dataOperateLogEntity.setChangeValue(changeValue);
        dataOperateLogEntity.setOperateTime(new Date());
        dataOperateLogEntity.setOperateUserName(updateUserName);
        dataOperateLogEntity.setOperateType(OperateTypeEnum.UPDATE.getCode());
        return dataOperateLogDao.insertSelective(dataOperateLogEntity);
    }

    @Override
    public Integer deleteOperate(Long tenantId, String description, String code, String originalValue, String deleteUserName) {
        // Delete logs keep only the value before deletion, and changeValue is never set here.
        if(ValidatorUtil.isEmpty(code) || ValidatorUtil.isEmpty(originalValue) || ValidatorUtil.isEmpty(deleteUserName)){
            return 0;
        }
        DataOperateLogEntity dataOperateLogEntity = new DataOperateLogEntity();
        if(ValidatorUtil.isNotEmpty(tenantId)){
            dataOperateLogEntity.setTenantId(tenantId);
        }
        dataOperateLogEntity.setDescription(description);
        dataOperateLogEntity.setCode(code);
        dataOperateLogEntity.setOriginalValue(originalValue);
        dataOperateLogEntity.setOperateTime(new Date());
        dataOperateLogEntity.setOperateUserName(deleteUserName);
        dataOperateLogEntity.setOperateType(OperateTypeEnum.DELETE.getCode());
        return dataOperateLogDao.insertSelective(dataOperateLogEntity);
    }
}
