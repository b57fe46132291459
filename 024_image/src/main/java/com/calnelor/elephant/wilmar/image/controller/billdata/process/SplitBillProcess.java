/*
 * Splits one bill's images at a chosen attachment: that attachment and every image listed after it
 * move under a new bill code, while the images before it stay with the old bill. The attachment
 * becomes the new bill's bill image, its ticket rows are deleted, and the old bill's record is
 * copied under the new code. These writes and the level resets of both image lists run inside one
 * transactionalExecute call, and its Either result is mapped to the response.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SplitBillRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.control.Either;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 拆单
 */
@Service
public class SplitBillProcess extends AbstractProcess<SplitBillRequest, Boolean> {

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    protected void check(SplitBillRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getImageId(), "imageId不能为空");
        checkEmpty(request.getBillCode(), "单据号不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(SplitBillRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        //是否存在根据业务单号
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        // The requested code must not already belong to a bill in this tenant, because the split
        // creates a bill with that code.
        if (baseBillEntity != null) {
            throw new ValidationException("此业务单已存在");
        }
        ImageEntity attach = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
        checkEmpty(attach, "拆单的影像不存在");
        checkEmpty(attach.getBillCode(), "拆单影像所属单据为空");
        // Only an attachment image may start a new bill; bill images and other types are rejected
        // before anything is written.
        if (!ImageTypeEnum.ATTACHMENT.getCode().equals(attach.getImageType())) {
            throw new ValidationException("拆单的影像不是附件，不能拆单");
        }
        //组建新老单据下面的影像列表
        List<ImageEntity> images = imageService.selectImageByBillCode(authorizedUser.getTenantId(), attach.getBillCode());

        // The split point comes from indexOf, so it depends on ImageEntity equality and on the
        // order selectImageByBillCode returns; if nothing matches, indexOf gives -1 and subList
        // throws IndexOutOfBoundsException. Example: images [A, B, C, D] with C as the attachment
        // gives index 2, old [A, B] and new [C, D].
        int index = images.indexOf(attach);
        // Both lists are views backed by images, so they hold the same element objects that are
        // changed below.
        List<ImageEntity> oldBillImages = images.subList(0, index);
        List<ImageEntity> newBillImages = images.subList(index, images.size());

        // 成为新单据数据
        ImageEntity newBill = newBillImages.get(0);

        // newBill is the element at the split index and is edited in memory first; none of these
        // changes is stored until updateImageSelective runs inside the transaction.
        newBill.setImageType(ImageTypeEnum.BILL.getCode());
        newBill.setBillCode(request.getBillCode());
        newBill.setCreateUserId(authorizedUser.getId());
        newBill.setCreateUserName(authorizedUser.getUsername());
        newBill.setCreateUserCode(authorizedUser.getUserCode());
        // Both parent image ids are set to 0 before the update, replacing whatever the image held
        // under the old bill.
        newBill.setBillImageId(0L);
        newBill.setTicketImageId(0L);

        // Steps are chained with && so a failed step skips the rest; the lambda never returns
        // false, because a failed chain ends in ElephantException thrown from inside
        // transactionalExecute.
        Either<String, Boolean> either = entityService.transactionalExecute(() -> {
            boolean flag = true;
            flag = flag && imageService.updateImageSelective(newBill);
            // The update must succeed, or the whole transaction fails; an image with no ticket rows
            // deletes nothing and still splits.
            flag = flag && ticketService.deleteBaseTicketByImageID(newBill.getId()) >= 0;
            //拷贝单据信息
            flag = flag && copyBill(attach.getBillCode(), newBill, request) > 0;
            // resetLevel runs for both lists before the flag is checked, so it runs even after an
            // earlier step failed; new images are reset under the requested code and old ones
            // under the original code.
            billImageTicketService.resetLevel(newBillImages, request.getBillCode());
            // attach.getBillCode() gives the old code here and in copyBill only while attach and
            // newBill are different objects, since newBill's code has already been changed.
            billImageTicketService.resetLevel(oldBillImages, attach.getBillCode());
            if (flag) {
                return flag;
            }
            throw new ElephantException("拆单失败");
        });
        // A Right value is mapped to a response; the lambda returns only true, so the false branch
        // is reached only if transactionalExecute itself yields Right(false). A Left's string
        // becomes the failed response's message.
        return either.<CommonResponse<Boolean>>map(flag -> {
            if (flag) {
                return CommonResponse.ok("成功", true);
            } else {
                return CommonResponse.failed("拆单失败");
            }
        }).getOrElseGet(left -> CommonResponse.failed(left));
    }

    /**
     * Loads the old bill by the image's tenant id, points it at the new image and code, and clears
     * its id so the copy carries none of the old record's identity; it is inserted as JSON under
     * its bill type code. If no bill exists for the old code, setImageId throws
     * NullPointerException.
     */
    private Long copyBill(String oldBillCode, ImageEntity image, SplitBillRequest request) {
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(image.getTenantId(), oldBillCode);
        billEntity.setImageId(image.getId());
        billEntity.setBillCode(request.getBillCode());
        billEntity.setId(null);
        billEntity.setRemark("由单据" + oldBillCode + "拆分而来");
        return baseBillService.insertBillData(billEntity.getBillTypeCode(), BeanUtils.convertJSON(billEntity));
    }


    /**
     * Builds a recognition bean from the image's tenant, batch, visibility, scanning user and bill
     * type, adds the image's bill code plus the request's amount, creator and creation time under
     * snake_case keys, logs it and returns the result of insertOrUpdateBillRecogInfo.
     */
    private Long toBill(ImageEntity image, SplitBillRequest request) {
        BillRecogBean bean = new BillRecogBean();
        bean.setImageId(image.getId());
        bean.setTenantId(image.getTenantId());
        bean.setBatchNo(image.getBatchNo());
        bean.setIsPublic(image.getIsPublic());
        bean.setScanUserId(image.getCreateUserId());
        bean.setScanUserName(image.getCreateUserName());
        bean.setBillTypeCode(image.getBillEntityCode());

        JSONObject discern = new JSONObject();
        discern.put("bill_code", image.getBillCode());
        discern.put("bill_amount_with_tax", request.getBillAmountWithTax());
        discern.put("bill_create_user", request.getBillCreateUser());
        discern.put("bill_create_time", request.getBillCreateTime());
        bean.setRecogInfo(discern);
        logger.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getId(), image.getBillCode());
        return billImageTicketService.insertOrUpdateBillRecogInfo(bean);
    }

}
