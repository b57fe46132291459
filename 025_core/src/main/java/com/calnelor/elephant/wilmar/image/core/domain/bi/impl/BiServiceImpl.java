/*
 * Rebuilds one day's BI scan rows from scanned bills and prunes old rows. insertBiScan fetches
 * that day's bills from BaseBillService and writes one row for each bill, with the bill type
 * translated to a BI code. deleteBiScan removes rows by their creation time instead of their scan
 * time.
 */
package com.calnelor.elephant.wilmar.image.core.domain.bi.impl;

import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.wilmar.image.core.domain.bi.BiService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.repository.dao.BiScanDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BiScanEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BiScanExample;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BiServiceImpl implements BiService {

    @Autowired
    private BiScanDao biScanDao;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    public boolean insertBiScan(String date) {

        // An empty or null date falls back to the day before today, taken from
        // DateHelp.getAnotherDate(-1).
        if (StringHelp.safeIsEmpty(date)) {
            date = DateHelp.getAnotherDate(-1);
        }

        BiScanExample example = new BiScanExample();
        BiScanExample.Criteria criteria = example.createCriteria();
        // Both bounds are built from the same day string, so the delete below touches only that
        // one day's rows.
        Date dateS = DateHelp.convertStrToDate(date + " 00:00:00");
        Date dateE = DateHelp.convertStrToDate(date + " 23:59:59");

        criteria.andScanCreateTimeBetween(dateS, dateE);
        // Clearing the day before inserting means a rerun for the same day replaces its rows
        // instead of duplicating them.
        biScanDao.deleteByExample(example);

        List<BaseBillEntity> list = baseBillService.selectScanDataByDate(date);

        if (!CollectionUtils.isEmpty(list)) {
            list.forEach(entity -> {
                String billCode = "";
                // Maps the four known bill types to BI codes; for example, expensesBill becomes
                // BIZ_EXPENSE. Any other type is still stored, with an empty code instead of being
                // skipped.
                switch (entity.getBillTypeCode()) {
                    case "purchaseBill":
                        billCode = "BIZ_AP";
                        break;
                    case "expensesBill":
                        billCode = "BIZ_EXPENSE";
                        break;
                    case "bankBill":
                        billCode = "BIZ_BANK";
                        break;
                    case "otherBill":
                        billCode = "BIZ_OTHER";
                        break;
                    default:
                        billCode = "";
                        break;
                }

                BiScanEntity insertEntity = new BiScanEntity();
                insertEntity.setBillCode(entity.getBillCode());
                insertEntity.setBatchNo(entity.getBatchNo());
                insertEntity.setBillTypeCode(billCode);
                insertEntity.setPurchaserCode(entity.getPurchaserNo());
                insertEntity.setScanUserName(entity.getScanUserName());
                insertEntity.setScanCreateTime(entity.getScanCreateTime());
                // Each bill gets its own single insert call, so a busy day issues one insert per
                // bill.
                biScanDao.insertSelective(insertEntity);
            });
        }
        // Returns true whenever no exception is thrown, including when the day had no bills.
        return true;
    }

    @Override
    public int deleteBiScan(int day) {

        // Zero means the default of 90 days. Any other value, including a negative one, goes to
        // DateHelp.getDataZero unchanged.
        if (0 == day) {
            day = 90;
        }
        BiScanExample example = new BiScanExample();
        BiScanExample.Criteria criteria = example.createCriteria();
        // The value from getDataZero is read as epoch milliseconds. Rows created at or before that
        // instant are deleted, and the deleted count is returned.
        java.util.Date date = new java.util.Date(DateHelp.getDataZero(day));
        criteria.andCreateTimeLessThanOrEqualTo(date);
        return biScanDao.deleteByExample(example);
    }
}
