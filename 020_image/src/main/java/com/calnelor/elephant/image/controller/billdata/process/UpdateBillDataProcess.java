/*
 * Applies selective updates to a batch of bill records. check requires a non-empty entity list and
 * a billDataId on every item. process copies each DTO into an entity and calls
 * updateByPrimaryKeySelective, collecting one affected-row count per item. The counts decide
 * between full, partial or no success, and any success carries true as its payload.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillDataDTO;
import com.calnelor.elephant.image.client.model.UpdateBillDataRequest;
import com.calnelor.elephant.image.repository.dao.BillDataDao;
import com.calnelor.elephant.image.repository.model.BillDataEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateBillDataProcess extends AbstractProcess<UpdateBillDataRequest, Boolean> {

    @Autowired
    private BillDataDao billDataDao;

    @Override
    protected void check(UpdateBillDataRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        for (BillDataDTO entity : request.getEntities()) {
            // The primary key is the only required field, because the selective update uses it to
            // locate the row.
            checkEmpty(entity.getBillDataId(), "billDataId不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateBillDataRequest request) throws RuntimeException {
        // Updates run one item at a time in list order, and results lines up with the request's
        // entity list.
        List<Integer> results = request.getEntities().stream().map(dto -> {
            BillDataEntity entity = new BillDataEntity();
            BeanUtils.copyProperties(dto, entity);
            return this.billDataDao.updateByPrimaryKeySelective(entity);
        }).collect(Collectors.toList());
        // Example: counts [1, 0, 1] give partial success, [1, 1] give full success, and [0, 0]
        // fail. Only exact values 1 and 0 are tested, so [2] alone fails and [1, 2] counts as full
        // success.
        if (results.stream().anyMatch(result -> result == 1)) {
            if (results.stream().anyMatch(result -> result == 0)) {
                return CommonResponse.ok("部分更新成功", true);
            }
            return CommonResponse.ok("更新成功", true);
        }
        return CommonResponse.failed("无记录更新");
    }
}
