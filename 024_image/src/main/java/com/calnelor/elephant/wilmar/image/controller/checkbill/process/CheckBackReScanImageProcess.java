/*
 * Marks one image as returned for rescanning, and may mark its business bill as returned as well.
 * The request is validated first. The image is loaded for the current user's tenant and rejected
 * if it is missing or hung. updateImage then marks that image and its linked sales-list and
 * attachment images as returned, and writes a return record for each row it updates. If the image
 * has a bill code, the bill's data status is set to returned. The bill's check status is also set
 * to returned when every counted uncommitted image on that bill is now returned.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.CheckBillImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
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
        // The base check runs first; the image id and the back reason must both be present before
        // process runs.
        checkEmpty(request.getImageId(), "imageId不能为空!");
        checkEmpty(request.getBackReason(), "backReason不能为空!");

    }





    @Override
    protected CommonResponse<Boolean> process(CheckBillImageRequest request) throws RuntimeException {

        // The tenant id from the logged-in user scopes every lookup below; a missing user throws
        // instead of returning a failed response.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        //查询影像数据
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        if (null == imageEntity) {

            return CommonResponse.failed("没有找到影像数据");
        }

        //判断是否是挂起的数据
        if (YesOrNoEnum.YES.getCode().equals(imageEntity.getIsHang())) {

            return CommonResponse.failed("影像已标记挂起，不能操作退回重扫");
        }

        //处理影像数据退回重扫
        boolean success = updateImage(imageEntity.getId(), request.getBackReason(), authorizedUser);

        JSONObject update = new JSONObject();
        //更新业务单
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {

            // The same timestamp is used for bill_data_time and bill_check_time, so both change
            // times match.
            long current = System.currentTimeMillis();
            //更新业务单状态
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), imageEntity.getBillCode());
            // The data-status fields go into the update only when the bill exists; the write below
            // also needs the bill.
            if (null != billEntity) {
                update.put("bill_data_status", BillDataStatusEnum.BEEN_RETURNED.getCode());
                update.put("back_type", BackTypeEnum.VERIFY_BACK.getCode());
                update.put("back_user", authorizedUser.getUsername());
                update.put("bill_data_time", current);
            }

            //根据billCode查询影像，统计未提交影像中已退回的数量
            List<ImageEntity> imageList = imageService.selectImageByBillCode(authorizedUser.getTenantId(), imageEntity.getBillCode());
            if (ValidatorUtil.isNotEmpty(imageList)) {
                // num[0] counts uncommitted images that are not BILL type and whose reserved2 is
                // not YES; num[1] counts those among them that are BACK with a reason other than
                // REASON_4. An Integer array is used so the lambda can increment the counts.
                Integer[] num = {0,0};
                imageList.stream().filter(r-> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())
                        && !YesOrNoEnum.YES.getCode().toString().equals(r.getReserved2())).forEach( r-> {
                    if (null == r.getIsCommit()
                            || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                        num[0]++;
                        if (ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())
                                && !BackReasonEnum.REASON_4.getCode().equals(r.getReturnReason())) {
                            //已退回，且退回原因不是REASON_4
                            num[1]++;
                        }
                    }
                });

                // Example: three counted images, all BACK with DEFAULT reason, give 3 equals 3 and
                // mark the bill returned. With no counted images, 0 equals 0 also marks it.
                if (num[0].equals(num[1])) {
                    //全部退回
                    update.put("bill_check_status", BillCheckStatusEnum.BEEN_RETURNED.getCode());
                    update.put("bill_check_time", current);
                }
            }

            // With no bill found, any check-status entry stays unwritten because there is no bill
            // id to update.
            if (update.size() > 0 && null != billEntity) {

                baseBillService.updateByBillIdSelective(billEntity.getId(), update);
            }
        }

        if (!success) {
            return CommonResponse.failed("无记录更新");
        }
        return CommonResponse.ok("退回重扫成功", success);
    }

    /**
     * 退回重扫会同时更新发票影像（SalesList + Attachment）
     */
    private boolean updateImage(Long imageId, String backRemark, IAuthorizedUser authorizedUser) {

        // The requested image always comes first, followed by the image ids of any tickets that
        // selectIsExistSalesListAndAttch returns for it.
        List<Long> updateIds = Lists.newArrayList();
        updateIds.add(imageId);

        List<TicketEntity> salesList = billImageTicketService.selectIsExistSalesListAndAttch(authorizedUser.getTenantId(), Arrays.asList(imageId));
        if (ValidatorUtil.isNotEmpty(salesList)) {
            updateIds.addAll(salesList.stream().map(r-> r.getImageId()).collect(Collectors.toList()));
        }

        if (ValidatorUtil.isEmpty(updateIds)) {
            return false;
        }

        // Each id gets its own selective update setting BACK, VERIFY_BACK, the DEFAULT reason and
        // the remark; DEFAULT is not REASON_4, so these images count as returned in the bill
        // tally.
        updateIds.forEach( r-> {

            ImageEntity entity = new ImageEntity();
            entity.setId(r);
            entity.setReturnStatus(ImageReturnStatusEnum.BACK.getCode()); //退回
            entity.setReturnType(BackTypeEnum.VERIFY_BACK.getCode());
            entity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
            entity.setReturnRemark(backRemark);

            boolean success = imageService.updateImageSelective(entity);
            // A return record is written only when that row's update succeeded; it carries the
            // requested imageId, a null bill code and the user's id and name.
            if (success) {
                //保存退回信息
                imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(authorizedUser.getTenantId(), null, imageId,
                        BackTypeEnum.VERIFY_BACK.getCode(), 0, backRemark,
                        authorizedUser.getId(), authorizedUser.getUsername(), true));

            }
        });

        // True is returned once every id has been tried, whatever the individual updates returned.
        return true;
    }
}
