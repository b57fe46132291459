/*
 * Inserts a batch of bill records and returns their generated keys. check first requires a
 * non-empty entity list and then runs checkEmpty on each of 29 fields of every item. process
 * converts each DTO to an entity, inserts it with insertSelective, and reads back billDataId from
 * that entity. The mix of null and non-null keys decides whether the response reports full,
 * partial or no success.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillDataDTO;
import com.calnelor.elephant.image.client.model.SaveBillDataRequest;
import com.calnelor.elephant.image.repository.dao.BillDataDao;
import com.calnelor.elephant.image.repository.model.BillDataEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveBillDataProcess extends AbstractProcess<SaveBillDataRequest, List<Long>> {

    @Autowired
    private BillDataDao billDataDao;

    @Override
    protected void check(SaveBillDataRequest request) throws ValidationException {
        // The base class's checks run before the batch-specific ones.
        super.check(request);
        // An empty entity list is rejected before any per-item check.
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        // Every item in the batch goes through the same field checks. Each checkEmpty call pairs a
        // field value with the message for that field.
        for (BillDataDTO entity : request.getEntities()) {
            checkEmpty(entity.getTenantId(), "租户ID不能为空");
            checkEmpty(entity.getImageId(), "影像ID不能为空");
            checkEmpty(entity.getBatchNo(), "批次号不能为空");
            checkEmpty(entity.getBillCode(), "单据号不能为空");
            checkEmpty(entity.getBillAmount(), "单据金额不能为空");
            checkEmpty(entity.getSellerTaxNo(), "销方税号不能为空");
            checkEmpty(entity.getSellerName(), "销方名称不能为空");
            checkEmpty(entity.getPurchaserTaxNo(), "购方税号不能为空");
            checkEmpty(entity.getPurchaserName(), "够方名称不能为空");
            checkEmpty(entity.getBillCreateUser(), "提单人不能为空");
            checkEmpty(entity.getBillCreateTime(), "提单时间不能为空");
            checkEmpty(entity.getScanUserId(), "扫描人ID不能为空");
            checkEmpty(entity.getScanUserName(), "扫描人姓名不能为空");
            checkEmpty(entity.getPackageCode(), "运单号不能为空");
            checkEmpty(entity.getLogisticsStatus(), "物流状态不能为空");
            checkEmpty(entity.getLogisticsTime(), "寄送时间不能为空");
            checkEmpty(entity.getSignStatus(), "签收状态不能为空");
            checkEmpty(entity.getSignTime(), "签收时间不能为空");
            checkEmpty(entity.getIsSecret(), "是否敏感不能为空");
            checkEmpty(entity.getBackType(), "退回类型不能为空");
            checkEmpty(entity.getBackReason(), "退回原因不能为空");
            checkEmpty(entity.getBillDataStatus(), "单据状态不能为空");
            checkEmpty(entity.getBillDataTime(), "状态变更时间不能为空");
            checkEmpty(entity.getVerifyStatus(), "核验状态不能为空");
            checkEmpty(entity.getVerifyTime(), "审核时间不能为空");
            checkEmpty(entity.getTicketCount(), "单据下的单证影像数量不能为空");
            checkEmpty(entity.getImageCount(), "已有影像张数不能为空");
            checkEmpty(entity.getExceptionCount(), "异常数不能为空");
            checkEmpty(entity.getWarningCount(), "预警数不能为空");

        }
    }

    @Override
    protected CommonResponse<List<Long>> process(SaveBillDataRequest request) throws RuntimeException {
        // Items are inserted one at a time in list order. The keys list therefore lines up
        // position by position with request.getEntities().
        List<Long> keys = request.getEntities().stream().map(dto -> {
            BillDataEntity entity = new BillDataEntity();
            BeanUtils.copyProperties(dto, entity);
            this.billDataDao.insertSelective(entity);
            // The key is read from the entity after insertSelective, so a null here means no id
            // was set on that entity by the insert.
            return entity.getBillDataId();
        }).collect(Collectors.toList());
        // Example: keys [5, null, 7] give partial success, [5, 7] give full success, and [null,
        // null] fall through to the failed response.
        if (keys.stream().anyMatch(key -> key != null)) {
            if (keys.stream().anyMatch(key -> key == null)) {
                return CommonResponse.ok("部分新增成功", keys);
            }
            return CommonResponse.ok("新增成功", keys);
        }
        // The failed response carries no keys even though inserts were attempted for every item.
        return CommonResponse.failed("无记录新增");
    }
}
