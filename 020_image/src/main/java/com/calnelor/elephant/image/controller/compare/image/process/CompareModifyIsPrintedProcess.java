/*
 * Sets a bill's printed flag. The value is stored as a string in the bill's reserved3 field, and
 * also on the bill's first image whose reserved2 is yes, if there is one. The bill must exist in
 * the user's tenant. The flag falls back to yes when the request value does not parse to a code
 * that YesOrNoEnum recognises. The response is a success only if every write that was attempted
 * succeeded.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.primitives.Ints;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ModifyIsPrintedRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareModifyIsPrintedProcess extends AbstractProcess<ModifyIsPrintedRequest, Boolean> {

    @Autowired
    private CompareImageService imageService;
    @Autowired
    private CompareBaseBillService baseBillService;


    /**
     * 检查单据：
     * 需要更新的单据号不能为空
     *
     * @param request
     * @throws ValidationException
     */
    @Override
    protected void check(ModifyIsPrintedRequest request) throws ValidationException {
        super.check(request);

        checkEmpty(request.getBillCode(), "需要更新的单据号不能为空");
    }

    /**
     * 行为：
     * billCode = 传入单据号
     */
    @Override
    protected CommonResponse<Boolean> process(ModifyIsPrintedRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        checkEmpty(baseBillEntity, "单据不存在");


        // Ints.tryParse returns null for non-numeric text instead of throwing. For example, "x"
        // gives null, fromCode finds no matching code, and YES's code is used instead.
        Integer isPrinted = request.getIsPrinted() == null ? null : Ints.tryParse(request.getIsPrinted());
        if (YesOrNoEnum.fromCode(isPrinted) == null) {
            isPrinted = YesOrNoEnum.YES.getCode();
        }

        JSONObject billUpdate = new JSONObject();
        billUpdate.put("reserved3", isPrinted.toString());
        // The update is keyed by the bill's id and sends a JSON map holding only the changed
        // column. It counts as success when at least one row was updated.
        boolean flag = baseBillService.updateByBillIdSelective(baseBillEntity.getId(), billUpdate) > 0;

        // Only the first matching image is updated. When there is none, the result depends on the
        // bill update alone.
        ImageEntity sellerImage = imageService.selectBillReservedImages(authorizedUser.getTenantId(), request.getBillCode(),
                ImageReservedEnum.RESERVED2, YesOrNoEnum.YES.getCode().toString())
                .stream().findFirst().orElse(null);

        if (null != sellerImage) {
            ImageEntity imageUpdate = new ImageEntity();
            imageUpdate.setId(sellerImage.getId());
            imageUpdate.setReserved3(isPrinted.toString());
            // The && short-circuits. If the bill update failed, the image update is never
            // attempted and flag stays false.
            flag = flag && imageService.updateImageSelective(imageUpdate);
        }

        if (flag) {
            return CommonResponse.ok("成功", true);
        }
        return CommonResponse.failed("更新失败");
    }
}
