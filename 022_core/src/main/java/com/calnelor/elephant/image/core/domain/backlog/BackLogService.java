package com.calnelor.elephant.image.core.domain.backlog;

import com.calnelor.elephant.image.core.repository.model.BackLogEntity;

/**
 * <p>
 * functional describe：影像打回日志service接口
 * </p>
 */
public interface BackLogService {

    /**
     * 新增影像打回日志表
     * @param entity
     */
    void insertImageBack(BackLogEntity entity);

    /**
     * 组装影像打回日志实体
     * @param tenantId
     * @param billCode
     * @param invoiceNo
     * @param invoiceCode
     * @param imageId
     * @param backType
     * @param backReason
     * @param backRemark
     * @param createUser
     * @param userName
     * @param isCheckBill   是否是查验提交
     * @return
     */
    BackLogEntity setImageReturnEntity(Long tenantId, String billCode, String invoiceNo, String invoiceCode,
                                       Long imageId, Integer backType, Integer backReason, String backRemark,
                                       Long createUser, String userName, boolean isCheckBill);
}
