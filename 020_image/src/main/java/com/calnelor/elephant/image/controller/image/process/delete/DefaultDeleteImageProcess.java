/*
 * Deletes images and their tickets, chosen either by a query over a bill or by explicit ids.
 * prepareOperateData must run first because it fills request ids, which every later step reads.
 * For the all-selected mode it queries the bill's images and removes the excluded ids; otherwise
 * it parses the included ids. process then guards the request bill's status and the user's
 * permission, lets filter reject the whole batch if any owning bill is locked or completed, and
 * deletes. After a successful delete it resets the level of affected bills on a background pool
 * and moves a submitted request bill back to to-be-submitted.
 */
package com.calnelor.elephant.image.controller.image.process.delete;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.business.enums.ResourceEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.auth.DataResourceFacade;
import com.calnelor.elephant.image.core.facade.application.collect.image.ImageFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.mapper.ImageSearchMapper;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultDeleteImageProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {

  @Autowired
  private BillImageTicketService billImageTicketService;

  @Autowired
  private ImageFacade imageFacade;

  @Autowired
  private ImageSearchMapper mapper;

  @Autowired
  private ImageService imageService;

  @Autowired
  private BaseBillService baseBillService;

  @Autowired
  private DataResourceFacade dataResourceFacade;

  @Autowired
  private ExecutorService imageThreadPool;

  @Autowired
  private ContextService contextService;

  @Override
  protected void check(BillSelectAllRequest request) throws ValidationException {
    super.check(request);
    // All-selected requests are defined by their bill, so they need a bill code; other requests
    // need explicit image ids.
    if (request.isAllSelected()) {
      checkEmpty(request.getBillCode(), "billCode参数不能为空");
    }
    if (!request.isAllSelected()) {
      checkEmpty(request.getIncluded(), "影像id不能为空");
    }
  }

  protected void prepareOperateData(BillSelectAllRequest request) {
    IAuthorizedUser user = UserInfoHolder.get();
    if (request.isAllSelected()) {
      ImageSearchBean searchBean = mapper.map(request);
      searchBean.setTenantId(user.getTenantId());
      //全选是按条件查询不包含excludeIds
      List<Image> imageList = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.Image.code()).getRows();
      // Images whose type equals the code of ImageType._1 are left out of an all-selected delete;
      // they can still be deleted by naming their ids.
      List<Long> ids = imageList.stream().filter(imageEntity -> !ImageType._1.getCode().equals(imageEntity.getImageType()))
        .map(imageEntity -> imageEntity.getId())
        .collect(Collectors.toList());
      //去掉排除的id
      if (ValidatorUtil.isNotEmpty(request.getExcluded())) {
        // Excluded ids arrive as strings and are parsed as Long, so a non-numeric id throws
        // NumberFormatException; for example, query ids [1, 2, 3] with excluded ["2"] leave [1,
        // 3].
        List<Long> excludedList = request.getExcluded().stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
        ids.removeAll(excludedList);
      }
      request.setIds(ids);
    }
    if (!request.isAllSelected()) {//不是全选的按照传入影像id
      // Included ids are parsed the same way and replace any ids already on the request.
      List<Long> ids = request.getIncluded().stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
      request.setIds(ids);
    }
  }

  @Override
  protected CommonResponse<Boolean> process(BillSelectAllRequest request) throws RuntimeException {

    IAuthorizedUser authorizedUser = UserInfoHolder.get();

    if (null == authorizedUser) {
      throw new ValidationException("获取用户信息为空，请重新登陆");
    }
    //根据全选或者部分影像id赋值
    prepareOperateData(request);
    //根据单据code获取对象
    BaseBillEntity billEntity = new BaseBillEntity();
    // With no bill code, billEntity stays the blank instance created above, and neither the lock
    // check nor the permission check runs.
    if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
      billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
      // If no bill matches the code, the lock check is skipped, but the permission check below
      // still receives the null entity.
      if (billEntity != null && Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()).contains(billEntity.getBillDataStatus())) {
        throw new ValidationException("单据已锁定/已完成状态不可删除影像");
      }
      //判断单据详情资源权限编码
      if (!dataResourceFacade.existBillDetailResourceAuth(authorizedUser.getTenantId(), request.getPageCode(), request.getScene(), billEntity, ResourceEnum.BILL_DETAILS_DELETE.getCode())) {
        throw new ValidationException("没有操作权限");
      }
    }
    // Empty ids here mean the selection resolved to nothing, before filter runs.
    if (ValidatorUtil.isEmpty(request.getIds())) {
      return CommonResponse.failed("未查询到发票数据");
    }
    // filter can clear ids and returns the message, so the second emptiness check reports the
    // rejection text instead of a generic one.
    String message = filter(request);
    if (ValidatorUtil.isEmpty(request.getIds())) {
      return CommonResponse.failed(message);
    }
    List<ImageEntity> images = imageService.selectImages(authorizedUser.getTenantId(), request.getIds());
    // Bill codes are collected before deleting, because the background task needs them after the
    // images are gone; a bill with several images appears several times.
    List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());
    boolean result = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), request.getIds());
    if (result) {
      // 异步重置单据级别
      String tenanyCode = authorizedUser.getTenantCode();
      // The task runs on imageThreadPool without being awaited. It sets the tenant code into the
      // context for that thread and clears it in finally, so a pooled thread does not keep it.
      CompletableFuture.runAsync(() -> {
        try {
          contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenanyCode);
          // Only bills that still have images with unfinished recognition get resetLevel; a bill
          // code listed twice is checked twice.
          billCodes.stream().filter(billCode -> imageService.noFinishRecImageCount(authorizedUser.getTenantId(), billCode) > 0).forEach(billCode -> {
            billImageTicketService.resetLevel(authorizedUser.getTenantId(), billCode);
          });
        } finally {
          contextService.clear();
        }
      }, imageThreadPool);

      //若单据状态为已提交，则删除影像之后转化为待提交
      if (BillDataStatusEnum.fromCode(billEntity.getBillDataStatus()) == BillDataStatusEnum.BEEN_SUBMIT) {
        // 状态改为待提交 baseBill
        JSONObject updateBaseBillJson = new JSONObject();
        updateBaseBillJson.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
        baseBillService.updateByBillIdSelective(billEntity.getId(), updateBaseBillJson);
      }
      return CommonResponse.ok(message, result);
    }
    // A false delete result returns the message from filter as the failure text.
    return CommonResponse.failed(message);
  }

  /**
   * 1. 按 ids  查询出的image 中 所属的单据是否有已锁定或完成的--- 全部会过滤
   * 2. 回传删除影像状态
   */
  protected String filter(BillSelectAllRequest request) {
    // The images' owning bills are looked up by bill code, so one query covers images from many
    // bills.
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    List<ImageEntity> images = imageService.selectImages(authorizedUser.getTenantId(), request.getIds());
    List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());
    if (ValidatorUtil.isNotEmpty(billCodes)) {
      List<BaseBillEntity> bills = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), billCodes);
      // One locked or completed bill rejects the whole batch; for example, images in a normal bill
      // X and a locked bill Y lead to nothing being deleted.
      if (bills.stream().anyMatch(bill -> Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()).contains(bill.getBillDataStatus()))) {
        request.getIds().clear();
        return String.format("影像所属单据已锁定或已完成，不可删除");
      }
      //此处针对单据逻辑 删除影像状态回传
      billImageTicketService.billReturnDeleteSend(authorizedUser.getTenantId(), bills);
      return "删除成功";
    } else {
      // When no owning bill codes are found, nothing is sent, and the same success text is
      // returned.
      return "删除成功";
    }
  }
}
