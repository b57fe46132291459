/*
 * Stores and maintains serial number records for each tenant and serial type through
 * BillSerialNumberDao. Rows are inserted with a creation time, listed newest first, and
 * overwritten in bulk with one new serial number. Rows older than a given number of days are
 * purged in pages.
 */
package com.calnelor.elephant.wilmar.image.core.domain.bill.impl;

import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.repository.dao.BillSerialNumberDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillSerialNumberEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillSerialNumberExample;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 单据序列号服务实现类
 */
@Service
public class BillSerialNumberServiceImpl implements BillSerialNumberService {

    @Autowired
    private BillSerialNumberDao billSerialNumberDao;

    /**
     * 保存单据序列号
     */
    @Override
    public void insertBillSerialNumber(Long tenantId, String serialType, String serialNumber) {
        BillSerialNumberEntity entity = new BillSerialNumberEntity();
        entity.setTenantId(tenantId);
        entity.setSerialType(serialType);
        entity.setSerialNumber(serialNumber);
        entity.setCreateTime(DateHelp.getNowDate());
        billSerialNumberDao.insertSelective(entity);
    }

    /**
     * updateBillSerialNumber
     */
    @Override
    public void updateBillSerialNumber(List<Long> serialNumOIds, String maxSerialNum) {
        // A null or empty id list returns early, so no update with an empty id condition is ever
        // issued.
        if (CollectionUtils.isEmpty(serialNumOIds)) {
            return;
        }

        BillSerialNumberExample serialNumberExample = new BillSerialNumberExample();
        BillSerialNumberExample.Criteria criteria = serialNumberExample.createCriteria();
        criteria.andIdIn(serialNumOIds);
        BillSerialNumberEntity entity = new BillSerialNumberEntity();
        // Every matched row receives the same maxSerialNum. The selective update writes only the
        // fields set here, which are the serial number and the update time.
        entity.setSerialNumber(maxSerialNum);
        entity.setUpdateTime(DateHelp.getNowDate());
        billSerialNumberDao.updateByExampleSelective(entity, serialNumberExample);
    }

    /**
     * selectBillSerialNumber
     */
    @Override
    public List<BillSerialNumberEntity> selectBillSerialNumber(Long tenantId, String serialType) {

        BillSerialNumberExample serialNumberExample = new BillSerialNumberExample();
        BillSerialNumberExample.Criteria criteria = serialNumberExample.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andSerialTypeEqualTo(serialType);

        // 按创建时间逆序排列
        serialNumberExample.setOrderByClause("create_time desc");
        // When several rows share the tenant and type, the first element is the most recent. An
        // empty list comes back when nothing matches.
        return billSerialNumberDao.selectByExample(serialNumberExample);
    }

    /**
     * 删除指定日期间隔前的单据序列号日志
     */
    @Override
    public void deleteByDateAgo(int day, int pageSize) {
        // Rows older than this cutoff are removed in batches of at most pageSize ids.
        Date dateAgo = new Date(DateHelp.getDataZero(day));
        billSerialNumberDao.countDeleteLogBeforeDay(dateAgo);
        boolean flag = true;
        // Repeats select-then-delete until a select returns no ids. For example, 250 old rows with
        // a pageSize of 100 take three delete passes, and a fourth, empty select ends the loop.
        while (flag) {
            List<Long> idList = billSerialNumberDao.selectDeleteLogBeforeDay(dateAgo, pageSize);
            if (ValidatorUtil.isNotEmpty(idList) && idList.size() > 0) {
                billSerialNumberDao.deleteLogByIds(idList);
            } else {
                flag = false;
            }
        }
    }

}
