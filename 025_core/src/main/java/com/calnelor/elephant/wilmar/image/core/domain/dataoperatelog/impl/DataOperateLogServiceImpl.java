/*
 * Writes audit rows through DataOperateLogDao and reads them back. The three write methods each
 * build one DataOperateLogEntity, tag it INSERT, UPDATE or DELETE from OperateTypeEnum, stamp the
 * current time and insert it. Each returns 0 and writes nothing when a required field is empty.
 * selectByCode pages through rows matching a code and an optional operate type, and countByCode
 * counts the same filter without paging, so the two pair up for a paged list with a total.
 */
package com.calnelor.elephant.wilmar.image.core.domain.dataoperatelog.impl;

import com.calnelor.elephant.basecommon.enums.dataoperatelog.OperateTypeEnum;
import com.calnelor.elephant.basecommon.help.PagingHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.dataoperatelog.DataOperateLogService;
import com.calnelor.elephant.wilmar.image.core.repository.dao.DataOperateLogDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataOperateLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataOperateLogExample;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataOperateLogServiceImpl implements DataOperateLogService {
    @Autowired
    private DataOperateLogDao dataOperateLogDao;

    @Override
    public int insertOperateLog(Long tenantId, String description, String code, String originalValue, String createUserName) {

        // description is optional and not checked; apart from this early return, the result is the
        // DAO's insert count.
        if (ValidatorUtil.isEmpty(code) || ValidatorUtil.isEmpty(originalValue) || ValidatorUtil.isEmpty(createUserName)) {
            return 0;
        }

        DataOperateLogEntity operateLogEntity = new DataOperateLogEntity();
        // A null tenant is left unset rather than written, so logs without a tenant can still be
        // recorded.
        if (ValidatorUtil.isNotEmpty(tenantId)) {
            operateLogEntity.setTenantId(tenantId);
        }
        operateLogEntity.setDescription(description);
        operateLogEntity.setOperateType(OperateTypeEnum.INSERT.getCode());
        operateLogEntity.setOperateUserName(createUserName);
        operateLogEntity.setOriginalValue(originalValue);
        operateLogEntity.setOperateTime(new Date());
        operateLogEntity.setCode(code);

        // insertSelective writes only the fields set above, so changeValue stays unset on insert
        // logs.
        return dataOperateLogDao.insertSelective(operateLogEntity);
    }

    @Override
    public Integer updateOperate(Long tenantId, String description, String code, String originalValue, String changeValue, String updateUserName) {
        // Update logs also require changeValue, the new value, alongside the original value.
        if (ValidatorUtil.isEmpty(code) || ValidatorUtil.isEmpty(originalValue) || ValidatorUtil.isEmpty(changeValue) || ValidatorUtil.isEmpty(updateUserName)) {
            return 0;
        }

        DataOperateLogEntity dataOperateLogEntity = new DataOperateLogEntity();
        if (ValidatorUtil.isNotEmpty(tenantId)) {
            dataOperateLogEntity.setTenantId(tenantId);
        }
        dataOperateLogEntity.setDescription(description);
        dataOperateLogEntity.setCode(code);
        dataOperateLogEntity.setOriginalValue(originalValue);
        dataOperateLogEntity.setChangeValue(changeValue);
        dataOperateLogEntity.setOperateTime(new Date());
        dataOperateLogEntity.setOperateUserName(updateUserName);
        dataOperateLogEntity.setOperateType(OperateTypeEnum.UPDATE.getCode());

        // An update is logged as a new row, never by changing an earlier log row.
        return dataOperateLogDao.insertSelective(dataOperateLogEntity);
    }

    @Override
    public Integer deleteOperate(Long tenantId, String description, String code, String originalValue, String deleteUserName) {
        if (ValidatorUtil.isEmpty(code) || ValidatorUtil.isEmpty(originalValue) || ValidatorUtil.isEmpty(deleteUserName)) {
            return 0;
        }

        DataOperateLogEntity dataOperateLogEntity = new DataOperateLogEntity();
        if (ValidatorUtil.isNotEmpty(tenantId)) {
            dataOperateLogEntity.setTenantId(tenantId);
        }
        dataOperateLogEntity.setDescription(description);
        dataOperateLogEntity.setCode(code);
        dataOperateLogEntity.setOriginalValue(originalValue);
        dataOperateLogEntity.setOperateTime(new Date());
        dataOperateLogEntity.setOperateUserName(deleteUserName);
        // Delete rows carry only the original value; changeValue is left unset.
        dataOperateLogEntity.setOperateType(OperateTypeEnum.DELETE.getCode());

        return dataOperateLogDao.insertSelective(dataOperateLogEntity);
    }

    @Override
    public List<DataOperateLogEntity> selectByCode(String code, Integer operateType, int pageNo, int pageSize) {
        DataOperateLogExample example = new DataOperateLogExample();
        // Limit and offset are derived by PagingHelp from pageNo and pageSize; countByCode applies
        // neither, so its total covers all pages.
        example.setLimit(PagingHelp.getRow(pageSize));
        example.setOffset(PagingHelp.getOffSet(pageNo, pageSize));
        DataOperateLogExample.Criteria criteria = example.createCriteria();
        // code is always a filter, while operateType narrows the result only when given, so a null
        // operateType returns all operation types.
        criteria.andCodeEqualTo(code);
        if (ValidatorUtil.isNotEmpty(operateType)) {
            criteria.andOperateTypeEqualTo(operateType);
        }

        return dataOperateLogDao.selectByExample(example);
    }

    @Override
    public long countByCode(String code, Integer operateType) {
        DataOperateLogExample example = new DataOperateLogExample();
        DataOperateLogExample.Criteria criteria = example.createCriteria();
        criteria.andCodeEqualTo(code);
        if (ValidatorUtil.isNotEmpty(operateType)) {
            // These filters must stay the same as in selectByCode, or the totals and the pages
            // disagree.
            criteria.andOperateTypeEqualTo(operateType);
        }

        return dataOperateLogDao.countByExample(example);
    }
}
