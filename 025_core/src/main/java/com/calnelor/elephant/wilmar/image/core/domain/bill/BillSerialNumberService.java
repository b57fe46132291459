package com.calnelor.elephant.wilmar.image.core.domain.bill;

import com.calnelor.elephant.wilmar.image.core.repository.model.BillSerialNumberEntity;

import java.util.List;

/**
 * 单据序列号服务接口
 */
public interface BillSerialNumberService {

    /**
     * 保存单据序列号
     */
    void insertBillSerialNumber(Long tenantId, String serialType, String serialNumber);

    /**
     * updateBillSerialNumber
     */
    void updateBillSerialNumber(List<Long> serialNumOIds, String maxSerialNum);

    /**
     * selectBillSerialNumber
     */
    List<BillSerialNumberEntity> selectBillSerialNumber(Long tenantId, String serialType);

    /**
     * 删除指定日期间隔前的单据序列号日志
     */
    void deleteByDateAgo(int day, int pageSize);
}
