package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceSheetEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.application.compare.bill.event.CompareBillCommitEvent;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillSubmitCompareConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.compare.bill.CompareBillFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.BackFlag;
import com.calnelor.imagesaas.dict.InvoiceSheet;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicket;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketInvoice;
import com.calnelor.imagesaas.metadata.EntityMeta.ConfigSettings;
import com.calnelor.imagesaas.metadata.EntityMeta.TicketInvoice;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;

import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.eq;
import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.in;

/**
 * Bill-image ticket comparison: submitting bills for audit, handling invoice sheet flags on tickets,
 * and sending warning messages for linked tickets.
 */
@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;


  @Autowired protected MQUtils rabbitmqUtils;

  @Autowired private BeanDispatcher beanDispatcher;

  /**
   * 提交稽核
   */
  @Override
  public void submitAudit(Long tenantId,Long useId,String userName, List<BaseBillEntity> billEntityList) {
    if(ValidatorUtil.isEmpty(billEntityList)){
      return;
    }

    // The compare config map is loaded once per call. Its keys are the invoice types used in the
    // count check below. An empty map disables that check.
    Map<String, TicketCompareConfig> ticketCompareConfigMap = compareTicketService.queryTicketCompareConfig(tenantId);

    for (BaseBillEntity baseBillEntity : billEntityList) {
      if(baseBillEntity == null){
        continue;
      }
      if(ValidatorUtil.isEmpty(baseBillEntity.getBillCode())){
        continue;
      }

      // Bills with no tickets are never submitted. The third argument is an empty string, passed
      // as is.
      int ticketCount = ticketService.ticketCountByBillCode(baseBillEntity.getTenantId(),baseBillEntity.getBillCode(), "");
      if(ticketCount==0){
        logger.warn("单据{}下发票数量为0",baseBillEntity.getBillCode());
        continue;
      }



      // checkCommit is called on the bean dispatched for this tenant rather than on this instance,
      // so a tenant-specific subclass can override the commit rule. Calling it on this would
      // bypass that override.
      Tuple2<Boolean,String> checkCommitTuple2 = beanDispatcher.dispatch(tenantId,DefaultCompareBillImageTicketServiceImpl.class).checkCommit(tenantId, baseBillEntity.getBillCode());
      if (!checkCommitTuple2._1()){
        logger.warn("单据{}不符合提交规则:{}",baseBillEntity.getBillCode(),checkCommitTuple2._2());
        continue;
      }
      //查询配置项
      BillSubmitCompareConfig billSubmitCompareConfig = configService.selectDictObj(tenantId, DictEnum.BILL_SUBMIT_COMPARE_CONFIG.getCode(), BillSubmitCompareConfig.class);
      //未开启自动提交
      if(billSubmitCompareConfig == null || YesOrNoEnum.NO.getCode().equals(billSubmitCompareConfig.getAutoSubmitEnble())){
        logger.warn("单据{}所属租户{}未开启自动提交",baseBillEntity.getBillCode(),tenantId);
        continue;
      }

      Integer isMultipurposeTicket = configSettingsService.select(tenantId, ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
      //底账余额不满足条件，不允许提交
      List<TicketEntity> ticketEntityList = mainTicketService.selectBaseTicketByBillCodes(tenantId, TicketInvoice.code(), Arrays.asList(baseBillEntity.getBillCode()));
      // A positive balance blocks submission only when the tenant has the multipurpose-ticket
      // setting on, and only for tickets whose code is the compare-invoice code. With the setting
      // off (default NO), balances are ignored. getBalanceAmount is dereferenced directly, so
      // every matching ticket must carry a non-null balance.
      if(ticketEntityList.stream().anyMatch(item -> YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && CompareTicketInvoice.code().equals(item.getTicketCode()) &&
              item.getBalanceAmount().compareTo(BigDecimal.ZERO) > 0)){
        logger.warn("单据{}下有发票余额不为0",baseBillEntity.getBillCode());
        continue;
      }

      //提交时可稽核发票与主单据数量一致
      if(YesOrNoEnum.YES.getCode().equals(billSubmitCompareConfig.getCheckCompareCount())
              && org.apache.commons.collections4.MapUtils.isNotEmpty(ticketCompareConfigMap)){
        // The same query is counted against the main Ticket entity and the CompareTicket entity,
        // restricted to the invoice types that have a compare config. Example: 3 auditable tickets
        // on the bill but only 2 compare records gives 3 != 2, and the bill is skipped.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(CompareTicket.TENANT_ID.code(),eq,  baseBillEntity.getTenantId())
                .field(CompareTicket.BILL_CODE.code(),eq, baseBillEntity.getBillCode())
                .field(CompareTicket.INVOICE_TYPE.code(),in, ticketCompareConfigMap.keySet())
                .build();
        int count = ticketService.countByCondition(EntityMeta.Ticket.code(), queryRequest);
        int compareCount = ticketService.countByCondition(CompareTicket.code(), queryRequest);
        if(count != compareCount){
          logger.warn("单据{}下可稽核发票数量{}与主单据可稽核发票数量{}不相等",baseBillEntity.getBillCode(),compareCount,count);
          continue;
        }
      }

      //表达式校验
      String expression = billSubmitCompareConfig.getExpression();
      if(StringUtils.isNotBlank(expression)){
        ExpressionParser parser = new SpelExpressionParser();
        EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
        context.setVariable("obj", baseBillEntity);
        try {
          // The SpEL expression sees the bill only as the variable #obj, in a read-only context
          // with instance methods allowed. A null result would throw on unboxing in the check
          // below; the catch then logs it and skips the bill.
          Boolean result = (Boolean) parser.parseExpression(expression).getValue(context, Boolean.class);
          if(!result){
            logger.warn("单据{}稽核表达式[{}]不通过",baseBillEntity.getBillCode(),expression);
            continue;
          }
        }catch (Exception e){
          logger.error("单据{}稽核表达式执行异常 {}",baseBillEntity.getBillCode(),e);
          continue;
        }
      }
      String backFlag = null;
      // A bill with back flag 1 is moved to back flag 2 when it is locked. Any other value passes
      // null, which the facade receives as "no change" for the flag.
      if(BackFlag._1.getCode().equals(baseBillEntity.getBackFlag())){
        backFlag = BackFlag._2.getCode();
      }

      // Locking happens before the commit event is published, so event listeners always see the
      // bill already in the locked status.
      billFacade.updateBillDataStatus(Arrays.asList(baseBillEntity.getId()), BillDataStatusEnum.BENN_LOCKED.getCode(), backFlag);

      CompareBillCommitEvent compareBillCommitEvent = new CompareBillCommitEvent(this, tenantId, Arrays.asList(baseBillEntity.getBillCode()),useId,userName, baseBillEntity.getCreateUserCode());
      applicationContext.publishEvent(compareBillCommitEvent);
    }


  }

  /**
   * 处理发票sheet状态
   */
  @Override
  public void handleTicketSheet(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
    if(ValidatorUtil.isEmpty(ticketEntityList)){
      return;
    }

    List<Ticket> updateIsExistSheetTicket = Lists.newArrayList();
    List<Ticket> deleteIsExistSheetTicket = Lists.newArrayList();

    // Only S and SZ invoices with an invoice or deduction sheet value take part. The linked
    // tickets are those in the compare-invoice entity sharing the same invoice code and number.
    ticketEntityList.stream().filter(ticketEntity -> Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(ticketEntity.getInvoiceType()))
            .filter(ticketEntity -> Arrays.asList(InvoiceSheetEnum.INVOICE.getCode(), InvoiceSheetEnum.DEDUCTION.getCode()).contains(ticketEntity.getInvoiceSheet()))
            .forEach(ticketEntity -> {
              List<Ticket> entityList = ticketService.selectTicketByInvoiceNoCode(tenantId, ticketEntity.getInvoiceCode(), ticketEntity.getInvoiceNo(), CompareTicketInvoice.code())
                      .stream().map(Ticket::fromOQSMap)
                      .filter(ticket -> Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SZ.getCode()).contains(ticket.getInvoiceType()))
                      .filter(ticket -> Arrays.asList(InvoiceSheet._1.getCode(), InvoiceSheet._2.getCode()).contains(ticket.getInvoiceSheet()))
                      .collect(Collectors.toList());

              switch (operateEnum){
                case HOOK:
                  //存在不同sheet,加入待更新列表
                  if(entityList.stream().anyMatch(ticket -> !StringUtils.equals(String.valueOf(ticketEntity.getInvoiceSheet()), ticket.getInvoiceSheet()))){
                    updateIsExistSheetTicket.addAll(entityList);
                  }
                  break;
                case DELETE:
                  //去除正在操作项
                  List<Ticket> noSelfList = entityList.stream().filter(ticket -> !ticket.getId().equals(ticketEntity.getId())).collect(Collectors.toList());
                  //操作后sheet并不存在
                  if(noSelfList.stream().noneMatch(ticket -> StringUtils.equals(String.valueOf(ticketEntity.getInvoiceSheet()), ticket.getInvoiceSheet()))){
                    deleteIsExistSheetTicket.addAll(noSelfList);
                  }
                  break;
                default:
                  break;
              }
      });

      // Update runs before delete. A ticket in both lists is first set to 1 and then to 0, relying
      // on its in-memory isExistSheet value. Duplicates in a list yield duplicate ids and
      // duplicate messages.
      updateSheet(updateIsExistSheetTicket, YesNo._1.getCode());
      updateSheet(deleteIsExistSheetTicket, YesNo._0.getCode());
  }

  private void updateSheet(List<Ticket> ticketEntityList, String isExistSheet){
    if(CollectionUtils.isEmpty(ticketEntityList)){
      return ;
    }
    // Only tickets whose flag actually changes are written. This keeps both the update and the
    // warning messages limited to real changes.
    List<Long> ids = ticketEntityList.stream()
            .filter(ticketEntity -> !isExistSheet.equals(String.valueOf(ticketEntity.getIsExistSheet())))
            .map(Ticket::getId)
            .collect(Collectors.toList());
    if(CollectionUtils.isEmpty(ids)){
      return;
    }
    Map<String, Object> update = new HashMap<>();
    update.put(EntityMeta.Ticket.IS_EXIST_SHEET.code(), isExistSheet);
    newTicketService.updateMulti(ids, update, EntityMeta.CompareTicketInvoice.code());

    //发送联次异常预警消息
    ticketEntityList.stream().filter(ticketEntity -> !isExistSheet.equals(String.valueOf(ticketEntity.getIsExistSheet()))).forEach(ticketEntity -> {
      Map<String, Object> paramMap = Maps.newHashMap();
      paramMap.put("ticketId", ticketEntity.getId());
      paramMap.put("ticketCode", ticketEntity.getTicketCode());
      paramMap.put("source", "计算联次异常预警");
      Map<String, Object> headers = new HashMap<>();
      headers.put("tenantCode", ticketEntity.getTenantCode());
      // The tenant code goes in the message header, and the ticket id and code go in the body.
      // Both the sheet and sales-list paths use this same queue.
      rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
    });
  }


  /**
   * 清单关联计算
   */
  private void handleSalesList(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum)
  {
    // For every invoice flagged as having a sales list, a recalculation message is sent for each
    // linked sales list. For every sales list, one is sent for each linked invoice. Tickets
    // missing an invoice code or number are skipped.
    if(CollectionUtils.isEmpty(ticketEntityList)){
      return ;
    }
    //发票与销货清单互相关联计算
    ticketEntityList.stream().filter(ticket -> Arrays.asList(CompareTicketInvoice.code(), EntityMeta.CompareTicketSalesList.code()).contains(ticket.getTicketCode()))
            .filter(ticket -> StringUtils.isNoneBlank(ticket.getInvoiceCode(), ticket.getInvoiceNo()))
            .forEach(ticket -> {
              if(CompareTicketInvoice.code().equals(ticket.getTicketCode()) &&
                      YesOrNoEnum.YES.getCode().equals(ticket.getIsSalesList())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.CompareTicketSalesList.code());
                tickets.forEach(map -> {
                  Map<String, Object> paramMap = Maps.newHashMap();
                  paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                  paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                  paramMap.put("source", "销货清单关联计算");
                  Map<String, Object> headers = new HashMap<>();
                  headers.put("tenantCode", ticket.getTenantCode());
                  rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
                });
              }

              if(EntityMeta.CompareTicketSalesList.code().equals(ticket.getTicketCode())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), CompareTicketInvoice.code());
                tickets.forEach(map -> {
                  Map<String, Object> paramMap = Maps.newHashMap();
                  paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                  paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                  paramMap.put("source", "销货清单关联计算");
                  Map<String, Object> headers = new HashMap<>();
                  headers.put("tenantCode", ticket.getTenantCode());
                  rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
                });
              }
            });
  }

  @Autowired
  private TicketService mainTicketService;

  @Autowired
  private CompareTicketService compareTicketService;

  /**
   * ticketService is the compare-ticket service, not the ticket domain service; mainTicketService
   * is that one. It is protected so subclasses can use it.
   */
  @Autowired
  protected CompareTicketService ticketService;

  @Autowired
  protected ConfigSettingsService configSettingsService;

  @Autowired
  private ConfigService configService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private CompareBillFacade billFacade;
}
