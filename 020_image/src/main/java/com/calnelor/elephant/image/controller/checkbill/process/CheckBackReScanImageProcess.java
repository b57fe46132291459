/*
 * Returns one image for rescanning and brings its bill's statuses in line. process rejects a
 * missing user, a missing image or a hung image. updateImage then marks the image and any
 * sales-list tickets linked to it as returned, with a verify-back type and the default reason, and
 * logs each row that updated. If the image belongs to a bill, the bill's data status is set to
 * returned, and its check status too when every counted image under it is returned. Both changes
 * go to the bill in one selective update, written before the image result becomes the response.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckBackReScanImageProcess extends AbstractProcess<CheckBillImageRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageReturnService imageReturnService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(CheckBillImageRequest request) throws ValidationException {
        super.check(request);
        // backReason is stored as the image's return remark, not as its return reason code, which
        // is always set to DEFAULT.
        checkEmpty(request.getImageId(), "imageId不能为空!");
        checkEmpty(request.getBackReason(), "backReason不能为空!");
    }

    @Override
    protected CommonResponse<Boolean> process(CheckBillImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user context is thrown as a ValidationException instead of being returned as a
        // failed response.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        //当点击左侧的“退回重扫” 按钮时，报错”影像已标记挂起，不能操作退回重扫"
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        if (null == imageEntity) {
            return CommonResponse.failed("没有找到影像数据");
        }
        // A hung image cannot be returned; isHang is compared with the YES code.
        if (YesOrNoEnum.YES.getCode().equals(imageEntity.getIsHang())) {
            return CommonResponse.failed("影像已标记挂起，不能操作退回重扫");
        }

        /****

         退回重扫：
         更新该影像及其关联的销售清单影像的状态为"已退回"、退回重扫原因默认为其他，并记录退回重扫字样的操作日志；

         ***/
        boolean success = this.updateImage(imageEntity.getId(), request.getBackReason(), authorizedUser);

        /****
         退回重扫：
         （1）更新该影像所在发票单据处理状态为"已退回"，保存扫描状态信息；
         （2）检查发票下是否所有的影像都已退回，如果是，则更新验证状态为“已退回”保存验证状态信息；**/
        JSONObject update = new JSONObject();
        // An image with no bill code skips the whole bill update, so only the image rows change.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            // One timestamp is shared by bill_data_time and bill_check_time so that both changes
            // carry the same time.
            long current = System.currentTimeMillis();
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), imageEntity.getBillCode());
            // If no bill row is found, the counting below still runs, but nothing is written
            // because the final update requires billEntity.
            if (null != billEntity) {
                update.put("bill_data_status", BillDataStatusEnum.BEEN_RETURNED.getCode());
                update.put("back_type", BackTypeEnum.VERIFY_BACK.getCode());
                update.put("back_user", authorizedUser.getUsername());
                update.put("bill_data_time", current);
            }
            //判断是否存在其他影像未退回
            List<ImageEntity> imageList = imageService.selectImageByBillCode(authorizedUser.getTenantId(), imageEntity.getBillCode());
            if (ValidatorUtil.isNotEmpty(imageList)) {
                // An array lets the lambda below increment counters it could not reassign as
                // locals; num[0] counts uncommitted images and num[1] counts those of them already
                // returned.
                Integer[] num = {0, 0};
                // BILL-type images, and images whose reserved2 equals the YES code as a string,
                // are left out of both counts.
                imageList.stream().filter(r -> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())
                        && !YesOrNoEnum.YES.getCode().toString().equals(r.getReserved2()))
                        .forEach(r -> {
                            // A null isCommit counts as not committed; committed images are
                            // skipped entirely.
                            if (null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                                //统计未提交的影像
                                num[0]++;
                                // Returned images whose reason is REASON_4 do not count as
                                // returned. Example: with three uncommitted images, two back for
                                // another reason and one pending, the counts are 3 and 2, so the
                                // check status is left alone.
                                if (ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus()) && !BackReasonEnum.REASON_4.getCode().equals(r.getReturnReason()))
                                    num[1]++;
                            }
                        });
                // equals compares the boxed values, while == could fail once counts pass the
                // Integer cache range. If no image survives the filter, both counts are 0 and the
                // check status is still set to returned.
                if (num[0].equals(num[1])) {
                    update.put("bill_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
                    update.put("bill_check_time", current);
                }
            }
            // A single selective write carries whichever of the data-status and check-status
            // fields were set above.
            if (update.size() > 0 && null != billEntity) {
                baseBillService.updateByBillIdSelective(billEntity.getId(), update);
            }
        }

        // When this failure is returned, the bill update above has already been written.
        if (!success) {
            return CommonResponse.failed("无记录更新");
        }
        return CommonResponse.ok("退回重扫成功", success);
    }

    /**
     * 更新影像状态
     */
    private boolean updateImage(Long imageId, String backRemark, IAuthorizedUser authorizedUser) {
        // The id list starts with the requested image, so it is never empty, and the method
        // returns true whatever each row update reports.
        List<Long> updateIds = Lists.newArrayList();
        updateIds.add(imageId);

        // 影像查询影像关联的销售清单
        List<TicketEntity> salesList = billImageTicketService.selectIsExistSalesListAndAttch(authorizedUser.getTenantId(), Arrays.asList(imageId));
        if (ValidatorUtil.isNotEmpty(salesList)) {
            // Linked sales-list and attachment tickets contribute their imageId, so those images
            // receive the same returned state.
            updateIds.addAll(salesList.stream().map(r -> r.getImageId()).collect(Collectors.toList()));
        }
        if (ValidatorUtil.isEmpty(updateIds))
            return false;
        updateIds.forEach(r -> {
            ImageEntity entity = new ImageEntity();
            entity.setId(r);
            entity.setReturnStatus(ImageReturnStatusEnum.BACK.getCode());
            entity.setReturnType(BackTypeEnum.VERIFY_BACK.getCode());
            entity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
            entity.setReturnRemark(backRemark);
            // The entity carries only the id and the return fields set just above.
            boolean success = imageService.updateImageSelective(entity);
            // 影像日志
            if (success) {
                // A back log entry is written for each row that updated, always with the requested
                // imageId and no bill code.
                imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(), null, imageId,
                        String.valueOf(BackTypeEnum.VERIFY_BACK.getCode()), "0", backRemark, authorizedUser.getId(), authorizedUser.getUsername(), true, LogOperateTypeEnum.BACK.getCode(), "", "", ""));
            }

        });
        return true;
    }
}
