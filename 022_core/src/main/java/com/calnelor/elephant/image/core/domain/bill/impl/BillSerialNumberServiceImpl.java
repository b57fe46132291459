/*
 * Stores and reads bill serial numbers kept per tenant and serial type through the generated DAO
 * and its example-based criteria. Inserts add one row stamped with the current time. Updates
 * overwrite the serial number on a given set of row ids. Reads return a tenant's rows of one type,
 * newest first.
 */
package com.calnelor.elephant.image.core.domain.bill.impl;

import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.image.core.domain.bill.BillSerialNumberService;
import com.calnelor.elephant.image.core.repository.dao.BillSerialNumberDao;
import com.calnelor.elephant.image.core.repository.model.BillSerialNumberEntity;
import com.calnelor.elephant.image.core.repository.model.BillSerialNumberExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BillSerialNumberServiceImpl implements BillSerialNumberService {

    @Autowired
    private BillSerialNumberDao billSerialNumberDao;

    @Override
    public void insertBillSerialNumber(Long tenantId, String serialType, String serialNumber){
        BillSerialNumberEntity entity = new BillSerialNumberEntity();
        entity.setTenantId(tenantId);
        entity.setSerialType(serialType);
        entity.setSerialNumber(serialNumber);
        // Only the create time is stamped here; insertSelective leaves unset fields, such as the
        // id and update time, out of the insert.
        entity.setCreateTime(DateHelp.getNowDate());

        billSerialNumberDao.insertSelective(entity);
    }

    @Override
    public void updateBillSerialNumber(List<Long> serialNumOIds, String maxSerialNum) {
        // A null or empty id list returns without touching the database, so no IN condition is
        // ever built with zero values.
        if (CollectionUtils.isEmpty(serialNumOIds)) {
            return;
        }
        BillSerialNumberExample serialNumberExample = new BillSerialNumberExample();
        BillSerialNumberExample.Criteria criteria = serialNumberExample.createCriteria();
        criteria.andIdIn(serialNumOIds);

        // updateByExampleSelective writes only the non-null fields, so every matched row gets the
        // same serial number and update time, while tenant, type and create time stay unchanged.
        BillSerialNumberEntity entity = new BillSerialNumberEntity();
        entity.setSerialNumber(maxSerialNum);
        entity.setUpdateTime(DateHelp.getNowDate());
        billSerialNumberDao.updateByExampleSelective(entity, serialNumberExample);
    }

    @Override
    public List<BillSerialNumberEntity> selectBillSerialNumber(Long tenantId, String serialType) {
        BillSerialNumberExample serialNumberExample = new BillSerialNumberExample();
        BillSerialNumberExample.Criteria criteria = serialNumberExample.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andSerialTypeEqualTo(serialType);
        // Sorts newest first, so element 0 is the most recent row; rows with equal create times
        // have no fixed order.
        serialNumberExample.setOrderByClause("create_time desc");

        return billSerialNumberDao.selectByExample(serialNumberExample);
    }
}
