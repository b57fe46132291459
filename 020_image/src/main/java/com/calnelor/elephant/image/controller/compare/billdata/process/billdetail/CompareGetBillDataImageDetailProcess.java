/*
 * Builds the detail view of one bill: its fields as a map, the number of its images per image type
 * and the total number of its images. check refuses a request without a bill code. process loads
 * the bill by tenant and code and, when there is no bill, answers with a failed response before
 * any image is counted. Otherwise two separate CompareImageService queries supply the per-type
 * counts and the total, and both are set on one BillDetailBean.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process.billdetail;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillDetailBean;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A bill's data with its image count, in total and by image type.
 */
@Dispatch(isDefault = true)
@Service
public class CompareGetBillDataImageDetailProcess extends AbstractProcess<GetBaseBillDetailRequest, BillDetailBean> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private CompareImageService imageService;

    @Override
    protected void check(GetBaseBillDetailRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getBillCode())) {
            throw new ValidationException("单据号【billCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<BillDetailBean> process(GetBaseBillDetailRequest request) throws RuntimeException {
        Long tenantId = UserInfoHolder.get().getTenantId();
        BaseBillEntity bill = baseBillService.selectBaseBillByCode(tenantId, request.getBillCode());
        if (bill == null) {
            return CommonResponse.failed("单据不存在");
        }
        Map<String, Long> countMap = new HashMap<>();
        // Keys are turned into strings with String.valueOf, so image type 3 becomes the key "3",
        // and a null key from the service would become "null".
        imageService.countImageTypeByBillCode(tenantId, request.getBillCode()).forEach((type, count) -> countMap.put(String.valueOf(type), count));
        BillDetailBean detail = new BillDetailBean();
        detail.setBillMap(BeanUtils.convertJSON(bill));
        detail.setCountMap(countMap);
        // The total comes from its own query rather than from summing countMap, so the two figures
        // are read separately.
        detail.setImageTotalCount(imageService.countImageByBillCode(tenantId, request.getBillCode()));
        return CommonResponse.ok("成功", detail);
    }
}
