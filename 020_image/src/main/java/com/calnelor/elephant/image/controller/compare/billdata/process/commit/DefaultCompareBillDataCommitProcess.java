/*
 * Commits bills and reports how many were committed. For each bill code, process asks the
 * DefaultCompareBillImageTicketServiceImpl bean that beanDispatcher returns for the tenant whether
 * the bill may be committed, and collects the reasons for refused bills. defaultCommit then
 * commits the allowed bills that carry no exception. For each of those bills it sends sync
 * messages and marks the bill's tickets as submitted. The resulting JSON gives the selected,
 * successful, failed and refused counts together with the collected messages.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process.commit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.cqp.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.EntityObj;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.impl.billimageticket.DefaultCompareBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单据提交功能
 */
@Dispatch(isDefault = true)
@Service
public class DefaultCompareBillDataCommitProcess extends AbstractProcess<BaseBillCommitRequest, JSONObject> {

  @Autowired
  private CompareBaseBillService baseBillService;
  @Autowired
  private RabbitmqUtils rabbitmqUtils;
  @Autowired
  private BeanDispatcher beanDispatcher;
  @Autowired
  private CompareTicketService ticketService;

  @Override
  protected void check(BaseBillCommitRequest request) throws ValidationException {
    super.check(request);
    checkEmpty(request.getEntities(), "entities不能为空");
  }

  @Override
  protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {

    // A missing user is refused with ValidationException before any bill is checked.
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    //获取用户信息为空
    if (null == authorizedUser) {
      //抛出异常
      throw new ValidationException("获取用户信息为空，请重新登陆");
    }
    // Codes keep the order and any duplicates of the request's entities, so a duplicated code is
    // checked twice and counted twice in selectedCount.
    final List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode)
        .collect(Collectors.toList());
    final List<String> commitBillCodes = Lists.newArrayList();

    StringBuilder message = new StringBuilder();
    for (String billCode : billCodes) {
      Tuple2<Boolean, String> commitStatus = beanDispatcher
          .dispatch(authorizedUser.getTenantId(), DefaultCompareBillImageTicketServiceImpl.class)
          .checkCommit(authorizedUser.getTenantId(), billCode);
      // The tuple's first element decides whether the bill may be committed; when it is false, the
      // second element is appended to message followed by a newline.
      if (commitStatus._1) {
        commitBillCodes.add(billCode);
      } else {
        message.append(commitStatus._2 + "\n");
      }
    }
    // Example: 5 codes, 3 of which pass checkCommit, with billDataCommit reporting 2, give
    // selectedCount 5, successfulCount 2, failedCount 3 and calculateCount 2, so failedCount
    // includes the refused bills.
    int count = defaultCommit(authorizedUser.getTenantId(), commitBillCodes);
    final JSONObject result = new JSONObject();
    result.put("selectedCount", billCodes.size());
    result.put("successfulCount", count);
    result.put("failedCount", billCodes.size() - count);
    result.put("calculateCount", billCodes.size() - commitBillCodes.size());
    result.put("message", message.toString());
    return CommonResponse.ok("成功", result);
  }

  /**
   * Returns the count reported by billDataCommit, or 0 without any query when no code passed the
   * checks.
   */
  private int defaultCommit(Long tenantId, List<String> billCodes) {
    if (ValidatorUtil.isEmpty(billCodes)) {
      return 0;
    }
    final List<Long> updateIds = Lists.newArrayList();
    final List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);
    // A bill is committed only when its isException equals the NO code and its exceptionCount is 0
    // or null; calling equals on Integer.valueOf(0) first keeps a null count from throwing.
    list.stream().filter(r -> YesOrNoEnum.NO.getCode().equals(r.getIsException()))
        .forEach(dataEntity -> {
          if (Integer.valueOf(0).equals(dataEntity.getExceptionCount()) ||
              null == dataEntity.getExceptionCount()) {
            updateIds.add(dataEntity.getId());
          }
        });
    // The follow-up below runs for every id in updateIds, whatever count billDataCommit returns.
    final int count = baseBillService.billDataCommit(updateIds);

    // For each committed bill: one syncBillTicket message carrying source, tenant, bill code and
    // bill type code; every ticket of the bill set to SUBMITTED through updateTicketByParam; then
    // one syncTicket message per ticket image id.
    list.stream().filter(r -> updateIds.contains(r.getId())).forEach(baseBillEntity -> {
      //同步到单据表
      Map<String, Object> pushMap = Maps.newHashMap();
      pushMap.put("source", "单据提交");
      pushMap.put("tenantId", tenantId);
      pushMap.put("billCode", baseBillEntity.getBillCode());
      pushMap.put("billTypeCode", baseBillEntity.getBillTypeCode());
      rabbitmqUtils.sendByDirectExchange("syncBillTicket", pushMap);
      //修改票状态
      List<TicketEntity> ticketEntities = ticketService
          .selectBaseTicketByBillCode(tenantId, baseBillEntity.getBillCode());
      // One map serves all ticket updates of the bill, since it holds only the new ticket_status.
      Map<String, Object> ticketUpdate = Maps.newHashMap();
      ticketUpdate.put("ticket_status", ExtStatusEnum.SUBMITTED.getCode());
      ticketEntities.stream().forEach(ticketEntity -> {
        ticketService.updateTicketByParam(ticketEntity.getId(), EntityMeta.CompareTicket.code(), ticketUpdate);
      });
      //同步到票表
      List<Long> imageIds = ticketEntities.stream().map(TicketEntity::getImageId).collect(
          Collectors.toList());
      imageIds.forEach(imageId -> {
        Map<String, Object> objectMap = Maps.newHashMap();
        objectMap.put("tenantId", tenantId);
        objectMap.put("imageId", imageId);
        rabbitmqUtils.sendByDirectExchange("syncTicket", objectMap);
      });
    });

    return count;
  }


}
