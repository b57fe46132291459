/*
 * Splits an audit bill at one of its attachment images: the attachment and every image after it
 * move to a new bill with the requested code. process first requires that no bill with the new
 * code exists, and that the image is an attachment with an owning bill. It then splits the owner's
 * ordered image list at the attachment, turns the attachment into the new bill's bill image and
 * clears its tickets. Finally it creates the bill record through toBill and renumbers the levels
 * of both image groups.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SplitBillRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareSplitBillProcess extends AbstractProcess<SplitBillRequest, Boolean> {

  @Autowired
  private CompareBaseBillService baseBillService;
  @Autowired
  private CompareImageService imageService;
  @Autowired
  private CompareBillImageTicketService billImageTicketService;
  @Autowired
  private CompareTicketService ticketService;

  /**
   * 请求对象中的参数是否非法
   * SplitBillRequest-请求的对象
   */
  @Override
  protected void check(SplitBillRequest request) throws ValidationException {
    super.check(request);
    checkEmpty(request.getImageId(), "变更的影像不能为空");
    checkEmpty(request.getBillCode(), "单据号不能为空");
  }

  /**
   * 请求的处理逻辑
   */
  @Override
  protected CommonResponse<Boolean> process(SplitBillRequest request) throws RuntimeException {

    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    //查询变更后的业务单
    BaseBillEntity baseBillEntity = baseBillService
        .selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
    if (baseBillEntity != null) {
      throw new ValidationException("此业务单已存在");
    }
    //查询拆单的影像
    ImageEntity attach = imageService.selectOne(authorizedUser.getTenantId(), request.getImageId());
    // Used here as a runtime check: a missing image, or an image with no owning bill, ends the
    // request with the given message.
    checkEmpty(attach, "拆单的影像不存在");
    checkEmpty(attach.getBillCode(),"拆单影像所属单据为空");
    //判断是否是附件
    if (!ImageTypeEnum.ATTACHMENT.getCode().equals(attach.getImageType())) {
      throw new ValidationException("拆单的影像不是附件，不能拆单");
    }
    //查询被拆的业务单的影像
    List<ImageEntity> images = imageService.selectImageByBillCode(authorizedUser.getTenantId(), attach.getBillCode());
    // Worked split: for owner images [A, B, C, D] with attachment C, index is 2, so the old bill
    // keeps [A, B] and the new one gets [C, D]. Both lists are subList views of images, and the
    // position relies on ImageEntity equality matching the separately fetched attachment.
    int index = images.indexOf(attach);
    List<ImageEntity> oldBillImages = images.subList(0, index);
    List<ImageEntity> newBillImages = images.subList(index, images.size());
    //设置变更后影像信息
    ImageEntity newBill = newBillImages.get(0);
    // The first image of the new group is the attachment itself. It becomes the new bill's
    // BILL-type image, takes the current user as creator, and has its bill and ticket image links
    // reset to 0.
    newBill.setImageType(ImageTypeEnum.BILL.getCode());
    newBill.setBillCode(request.getBillCode());
    newBill.setBillEntityCode(request.getBillTypeCode());
    newBill.setCreateUserId(authorizedUser.getId());
    newBill.setCreateUserName(authorizedUser.getUsername());
    newBill.setCreateUserCode(authorizedUser.getUserCode());
    newBill.setBillImageId(0L);
    newBill.setTicketImageId(0L);

    // Each && short-circuits, so once a step fails the later ones are skipped. The ticket delete
    // counts as success for any non-negative count, including 0 when the image had no tickets.
    boolean flag = true;
    //修改影像类型
    flag = flag && imageService.updateImageSelective(newBill);
    //修改票数据
    flag = flag && ticketService.deleteBaseTicketByImageID(newBill.getId()) >= 0;
    //生成单据
    flag = flag && (this.toBill(newBill, request) > 0);
    //重新设置levelNo
    billImageTicketService.resetLevel(newBillImages, request.getBillCode());
    //重新设置levelNo
    billImageTicketService.resetLevel(oldBillImages, attach.getBillCode());
    // Reached after both level resets, which run whatever flag holds: the new group is renumbered
    // under the requested code and the remaining group under the original bill's code.
    if (flag) {
      return CommonResponse.ok("成功", true);
    }
    return CommonResponse.failed("拆单失败");
  }

  /**
   * Builds the recognition payload for the new bill from the converted image, so tenant, batch,
   * public flag, bill type and scanning user come from that image. The scanning user is therefore
   * the current user written onto it just before. Amount, creator and creation time come from the
   * request. The ticket service inserts or updates the bill record, and the caller treats a
   * positive return as success.
   */
  private Long toBill(ImageEntity image, SplitBillRequest request) {
    final BillRecogBean bean = new BillRecogBean();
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
