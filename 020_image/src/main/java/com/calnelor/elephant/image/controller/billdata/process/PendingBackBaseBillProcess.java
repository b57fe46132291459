/*
 * Marks a batch of bills as internally returned for the current user's tenant. process first
 * passes all bill codes to backBillInfoAndLog. Only if that reports success does it walk each
 * bill: it loads the bill and its tickets, and writes the return flags onto every ticket in one
 * transaction through updateTicket. It then publishes one reCheckBillTicket message for the bill
 * and one syncTicket message per ticket image. process iterates billCodes directly and relies on
 * check having rejected an empty list.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.cqp.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 设置内部退回
 */
@Service
public class PendingBackBaseBillProcess extends AbstractProcess<BackBaseBillRequest, Boolean> {

  @Autowired
  private BillImageTicketService billImageTicketService;
  @Autowired
  private ImageService imageService;
  @Autowired
  private RabbitmqUtils rabbitmqUtils;
  @Autowired
  private BaseBillService baseBillService;
  @Autowired
  private TicketService ticketService;
  @Autowired
  private OpenapiService openapiService;
  @Autowired
  private EntityServiceWrapper entityService;

  /**
   * 检验请求对象中的参数是否合法
   * BackBaseBillRequest-请求的对象
   */
  @Override
  protected void check(BackBaseBillRequest request) throws ValidationException {
    // Base checks run first, and an empty or missing billCodes list is rejected before any lookup
    // happens.
    super.check(request);
    checkEmpty(request.getBillCodes(), "billCodes不能为空");
  }

  /**
   * 请求的处理逻辑
   */
  @Override
  protected CommonResponse<Boolean> process(final BackBaseBillRequest request) throws RuntimeException {
    // The user context supplies the tenant, id and name used both for logging the return and for
    // every lookup below.
    final IAuthorizedUser authorizedUser = UserInfoHolder.get();
    //获取用户信息为空
    if (null == authorizedUser) {
      //抛出异常
      throw new ValidationException("获取用户信息为空，请重新登陆");
    }
    // backReason arrives as text and is parsed with Integer.valueOf. A missing reason becomes 0,
    // while a non-numeric one throws NumberFormatException before any ticket is touched.
    final boolean backStatus = billImageTicketService
        .backBillInfoAndLog(request.getBillCodes(), BackTypeEnum.DEFAULT.getCode(), Optional.ofNullable(request.getBackReason()).map(Integer::valueOf).orElse(0),request.getBackRemark(), authorizedUser.getId(), authorizedUser.getUsername(), authorizedUser.getTenantId());
    if (backStatus) {
      final List<String> billCodes = request.getBillCodes();
      // Bills are handled one at a time. An exception on one bill stops the loop, leaving earlier
      // bills already updated and their messages already sent.
      billCodes.forEach(billCode -> {
        final BaseBillEntity baseBillEntity = baseBillService
            .selectBaseBillByCode(authorizedUser.getTenantId(), billCode);
        final List<TicketEntity> ticketEntities = ticketService
            .selectBaseTicketByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());
        // Image ids are gathered before the update so that each ticket's image can be announced on
        // syncTicket afterwards. Three tickets give three messages, even if two of them share an
        // image.
        final List<Long> imageIds = ticketEntities.stream().map(TicketEntity::getImageId).collect(Collectors.toList());
        //设置退回需要修改的票数据
        final Map<String, Object> paramMap = Maps.newHashMap();
        // These four columns are always set, so paramMap is never empty when it reaches
        // updateTicket. back_remark is added only when a remark was given.
        paramMap.put("back_status", YesOrNoEnum.YES.getCode());
        paramMap.put("back_time", System.currentTimeMillis());
        paramMap.put("back_type", BackTypeEnum.DEFAULT.getCode());
        paramMap.put("ticket_status", ExtStatusEnum.BACK.getCode());
        if (ValidatorUtil.isNotEmpty(request.getBackRemark())) {
          paramMap.put("back_remark", request.getBackRemark());
        }

        // 修改信息
        if (!this.updateTicket(paramMap, ticketEntities)) {
          // Failing here aborts the remaining bills, and the messages for this bill are never
          // sent.
          throw new IllegalStateException("退回失败");
        }
        //退回推送
        Map<String, Object> pushMap = Maps.newHashMap();
        pushMap.put("source", "单据退回");
        pushMap.put("tenantId", baseBillEntity.getTenantId());
        pushMap.put("billCode", baseBillEntity.getBillCode());
        pushMap.put("billTypeCode", baseBillEntity.getBillTypeCode());
        rabbitmqUtils.sendByDirectExchange("reCheckBillTicket", pushMap);
        imageIds.forEach(imageId -> {
          Map<String, Object> objectMap = Maps.newHashMap();
          objectMap.put("tenantId", authorizedUser.getTenantId());
          objectMap.put("imageId", imageId);
          rabbitmqUtils.sendByDirectExchange("syncTicket", objectMap);
        });
      });
      return CommonResponse.ok("成功", true);
    } else {
      // A false result from backBillInfoAndLog skips all ticket updates and messages.
      return CommonResponse.failed("退回失败");
    }
  }

  //修改发票状态
  private boolean updateTicket(final Map<String, Object> paramMap, final List<TicketEntity> ticketEntities) {
    // All ticket updates for one bill run inside a single transactional call. getOrElse(false)
    // supplies false when the wrapper yields no value.
    final boolean isSuccess = entityService.transactionalExecute((() -> {
      boolean result = false;
      if (paramMap.size() > 0) {
        // Success means every ticket update changed at least one row. With four tickets and one
        // update returning 0, the filtered count is 3 rather than 4, so the result is false. A
        // bill with no tickets counts 0 against a size of 0 and succeeds.
        result = ticketEntities.stream()
            .map(ticket -> ticketService.updateTicketByParam(ticket.getId(), "ticket", paramMap))
            .filter(count -> count > 0).count() == ticketEntities.size();
      }
      return result;
    })).getOrElse(false);
    return isSuccess;
  }
}
