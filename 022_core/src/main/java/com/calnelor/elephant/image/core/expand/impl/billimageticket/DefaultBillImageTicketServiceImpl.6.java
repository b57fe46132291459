package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {
  @Autowired
  protected BaseBillService baseBillService;
  @Autowired
  protected TicketService ticketService;
  @Autowired
  protected ConfigSettingsService configSettingsService;
  @Autowired
  protected ConfigDictionaryService configDictionaryService;
  @Autowired
  protected BillTicketRelationService billTicketRelationService;
  @Autowired
  protected BillTicketReuseService billTicketReuseService;
  @Autowired
  private BeanDispatcher beanDispatcher;
  @Autowired
  protected RedisUtils redisUtils;
  @Autowired
  private TicketSupport ticketSupport;
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * 1.查询影像下的票据信息,为空时只反写识别单异常info
   * 2.处理重复复用
   * 3.重新计算子票的异常info
   * 4.连号校验、票据张数处理,挂接时处理费用清单
   */
  @Override
  public void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String billCode) {
    List<Map<String, Object>> ticketList = ticketService.selectTicketByImageIds(tenantId, imageIds);
    List<TicketEntity> ticketEntityList = BeanUtils.convertObject(ticketList, TicketEntity.class);
    // With no tickets under the images, only the recognition bill's exception info is refreshed,
    // and only if a bill code is given.
    if (CollectionUtils.isEmpty(ticketEntityList)) {
      if (ValidatorUtil.isNotEmpty(billCode)) {
        updateRecogBillInfo(tenantId, billCode);
      }
      return;
    }


    //重复复用
    handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    //处理父子票逻辑 - 查询子票
    List<Map<String, Object>> mapList = ticketList.stream().filter(ticketMap -> {
      return ValidatorUtil.isNotEmpty(ticketMap.get("ticketOTMTicket.id"));
    }).collect(Collectors.toList());
    List<Long> ticketOTMTicketIdList = Lists.newArrayList();
    for (Map<String, Object> map : mapList) {
      Long ticketOTMTicketId = Long.valueOf(map.get("ticketOTMTicket.id").toString());
      // Each child ticket is recalculated once; ids of zero or below are ignored.
      if (!ticketOTMTicketIdList.contains(ticketOTMTicketId) && ticketOTMTicketId > 0) {
        ticketOTMTicketIdList.add(ticketOTMTicketId);
        Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), ticketOTMTicketId);
        if (ValidatorUtil.isNotEmpty(ticketMap)) {
          JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
          ticketService.updateTicketByParam(ticketOTMTicketId, StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
        }
      }
    }

    //连号校验
    ticketEntityList.forEach(r -> {
      ((DefaultBillImageTicketServiceImpl) beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class)).checkConsecutiveNumber(tenantId, BeanUtils.convertJSON(r));
    });

    handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
    // The sales list is processed only when hooking.
    if (operateEnum == OperateEnum.HOOK) {
      //费用清单发票重复复用处理
      handleSalesList(tenantId, ticketEntityList, operateEnum);
    }
  }

  @Override
  public void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String billCode) {
    // Single-ticket variant: same steps but without the parent/child recalculation.
    List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, Arrays.asList(ticketId));
    if (CollectionUtils.isEmpty(ticketEntityList)) {
      if (!StringHelp.safeIsEmpty(billCode)) {
        updateRecogBillInfo(tenantId, billCode);
      }
      return;
    }
    //重复复用
    handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum, billCode);
    //连号校验
    ticketEntityList.forEach(r -> {
      ((DefaultBillImageTicketServiceImpl) beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class)).checkConsecutiveNumber(tenantId, BeanUtils.convertJSON(r));
    });

    handleTicketSheet(tenantId, ticketEntityList, operateEnum, billCode);
    if (operateEnum == OperateEnum.HOOK) {
      //费用清单发票重复复用处理
      handleSalesList(tenantId, ticketEntityList, operateEnum);
    }
  }


  /**
   * 费用清单不需要参与单票重复判断
   */
  @Override
  public String checkTicketRepeat(String ticketCode, TicketEntity ticketEntity, JSONObject jsonObject, Long tenantId) {
    // Sales-list tickets never take part in the single-ticket repeat check and always return an
    // empty message.
    if (ticketSupport.isAttachSales(ticketCode)) {
      return "";
    }
    // The repeat lookup runs only when invoice number or code differs from the stored value, so
    // re-saving unchanged values does not flag itself.
    if (!StringHelp.safeToString(ticketEntity.getInvoiceNo()).equals(StringHelp.safeToString(jsonObject.getString("invoice_no")))
            || !StringHelp.safeToString(ticketEntity.getInvoiceCode()).equals(StringHelp.safeToString(jsonObject.getString("invoice_code")))) {
      List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
      // Duplicate item codes keep the first entry.
      Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
      if (dictionaryMap.containsKey(ticketCode)) {
        String configField = dictionaryMap.get(ticketCode).getItemValue();
        RequestBuilder builder = new RequestBuilder();
        // The search is limited to purchase bills.
        builder.field("bill_entity_code", ConditionOp.eq, EntityEnum.PURCHASE_BILL.getCode());
        List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, jsonObject, configField, builder);
        if (ValidatorUtil.isNotEmpty(itemList)) {
          StringBuffer buffer = new StringBuffer();
          itemList.forEach(r -> {
            buffer.append("发票代码：").append(jsonObject.getString("invoice_code")).append("发票号码：").append(jsonObject.getString("invoice_no")).append("在扫描批次：")
                    .append(r.get("batch_no")).append("下已存在，扫描人：").append(r.get("create_user_name")).append("，请核实;");
          });
          // A non-empty result lists every matching batch and scanner; an empty string means no
          // repeat.
          return buffer.toString();
        }
      }

    }
    return "";

  }


  private void handleTicketRepeatAndReuse(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
    logger.info("重复复用处理:{}", JSONObject.toJSONString(ticketEntityList));
    List<TicketEntity> newTicketEntityList = ticketEntityList;
    // On delete only tickets already flagged as repeat need recalculation; the others cannot be
    // affected.
    if (OperateEnum.DELETE.getCode().equals(operateEnum.getCode())) {
      newTicketEntityList = newTicketEntityList.stream().filter(ticketEntity -> YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsRepeat())).collect(Collectors.toList());
    }
    List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
    Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
    boolean isSupportReuse = configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class, false);
    // The stream is used only for its per-item side effects; the collected start times are
    // discarded.
    newTicketEntityList.stream().map(item -> {
      long start = System.currentTimeMillis();
      try {
        //模糊重复复用
        Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());
        // No row from the parent-ticket lookup means this is a parent ticket, which is skipped.
        if (null == ticketMap) {//父票的话 直接返回 不计算
          return start;
        }
        Long ticketId = Long.valueOf(ticketMap.get("id").toString());
        // Ticket types without a repeat-field config that are not flagged as repeat only get their
        // exception info refreshed.
        if (!dictionaryMap.containsKey(item.getTicketCode()) && !YesOrNoEnum.YES.getCode().equals(item.getIsRepeat())) {
          //清除重复标记 更新异常info
          JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
          Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
          if (count > 0) {
            updateImageExceWarnData(tenantId, item.getImageId());
          }
          return start;
        }
        String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
        RequestBuilder builder = new RequestBuilder();
        List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(), tenantId, ticketMap, configField, builder);
        //集合为空
        if (CollectionUtils.isEmpty(itemList)) {//清除重复标记 更新异常info
          JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(ticketMap));
          Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
          if (count > 0) {
            updateImageExceWarnData(tenantId, item.getImageId());
          }
          return start;
        }

        switch (operateEnum) {
          case HOOK:
          case UN_HOOK:
            hookRepeatAndReuse(itemList, isSupportReuse, tenantId, ticketId, item.getTicketCode(), billCode, item.getCreateUserName());
            break;
          case DELETE:
            ((DefaultBillImageTicketServiceImpl) beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class)).unHookDeleteRepeatAndReuse(itemList, ticketId, item.getTicketCode(), operateEnum.getName(), billCode);
            break;
          default:
        }
        //计算单证耗时
        long end = System.currentTimeMillis();
        logger.info("单证计算耗时：{}", end - start);
      } catch (Exception e) {
        logger.error("异步处理失败", e);
      }
      return start;

    }).collect(Collectors.toList());
  }

  private void hookRepeatAndReuse(List<Map<String, Object>> itemList, boolean isSupportReuse, Long tenantId, Long ticketId, String ticketCode, String billCode, String userName) {
    JSONObject update = new JSONObject();
    String tempTag = UUID.randomUUID().toString();
    logger.info("挂接计算重复，复用Size:{},itemList:{}", itemList.size(), JSONObject.toJSONString(itemList));
    // Two or more hooked rows mean the ticket matches others, so the whole group is marked
    // together under one shared tag.
    if (itemList.size() > 1) {
      if (isSupportReuse) {//复用
        List<String> billCodes = itemList.stream().map(r -> {
          return r.get("bill_code").toString();
        }).distinct().collect(Collectors.toList());
        if (CollectionUtils.isEmpty(billCodes)) {
          return;
        }
        // Reuse applies only if at least one of the involved bills is locked or submitted;
        // otherwise the group is marked as repeat.
        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId, billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
        boolean reuse = lookCount > 0;
        List<String> reuseList = itemList.stream().filter(r -> {
          //复用 判断复用标记不为空
          return YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString()) && (null != r.get("reuse_tag"));
        }).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList());
        // An existing reuse tag is kept so tickets already grouped stay in the same group; a fresh
        // UUID is used only when none exists.
        if (!CollectionUtils.isEmpty(reuseList)) {
          tempTag = reuseList.get(0);
        }
        setTicketInfo(reuse, itemList, tenantId, tempTag);
      } else {
        List<String> repeatList = itemList.stream().filter(r -> {
          return YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()) && (null != r.get("repeat_tag"));
        }).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList());
        // Same for repeat: the first existing repeat tag is reused so the group keeps one
        // identifier.
        if (!CollectionUtils.isEmpty(repeatList)) {
          tempTag = repeatList.get(0);
        }

        setTicketInfo(false, itemList, tenantId, tempTag);
      }

    } else {
      //集合数量不大于1 只保留本身的重复复用标记
      logger.info("清除重复标记======");
      // With a single row the ticket matches only itself, so only its own flags are handled.
      onlyItemhookRepeatAndReuse(update, itemList.get(0), ticketId, ticketCode);
    }
    // Every ticket in the group has its exception info recalculated, since its repeat or reuse
    // state may have changed.
    sendTicketExceptionAndWarn(itemList, billCode, null);
  }

  public void sendTicketExceptionAndWarn(List<Map<String, Object>> itemList, String billCode, Date nowScanCreateTime) {
    itemList.forEach(ticketMap -> {
      try {
        long start = System.currentTimeMillis();
        Long tenantId = Long.valueOf(ticketMap.get("tenant_id").toString());
        Map<String, Object> objectMap = ticketService.selectByTicketCode(StringHelp.safeToString(ticketMap.get("ticket_code")), Long.valueOf(ticketMap.get("id").toString()));
        if (ValidatorUtil.isEmpty(objectMap)) {
          return;
        }
        if (ValidatorUtil.isNotEmpty(nowScanCreateTime)) {
          // create_time is parsed as epoch milliseconds; tickets created before nowScanCreateTime
          // are skipped.
          Date date1 = new Date(Long.valueOf(StringHelp.safeToString((String) objectMap.get("create_time"))));
          if (date1.before(nowScanCreateTime)) {
            return;
          }
        }
        JSONObject updateJson = checkTicketExceAndWarn(tenantId, BeanUtils.convertJSON(objectMap));
        Integer count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), StringHelp.safeToString(ticketMap.get("ticket_code")), updateJson);
        if (count > 0 && ValidatorUtil.isNotEmpty(ticketMap.get("image_id"))) {
          updateImageExceWarnData(tenantId, Long.valueOf(ticketMap.get("image_id").toString()));
        }
        //更新反写识别单bill_exce_info
        if (ValidatorUtil.isNotEmpty(ticketMap.get("bill_code")) && !(ticketMap.get("bill_code".toString())).equals(billCode)) {
          updateRecogBillInfo(tenantId, StringHelp.safeToString(ticketMap.get("bill_code")));
        }
        long end = System.currentTimeMillis();
        logger.info("单证计算耗时--：{}", end - start);
      } catch (Exception e) {
        logger.error("异步处理失败--", e);
      }
    });
  }

  private void setTicketInfo(boolean isReuse, List<Map<String, Object>> itemList, Long tenantId, String uuId) {
    JSONObject update = new JSONObject();
    if (isReuse) {
      update.put("is_reuse", YesOrNoEnum.YES.getCode());
      update.put("reuse_tag", uuId);
      update.put("is_repeat", YesOrNoEnum.NO.getCode());
      update.put("repeat_tag", "");
    } else {
      update.put("is_repeat", YesOrNoEnum.YES.getCode());
      update.put("repeat_tag", uuId);
      update.put("is_reuse", YesOrNoEnum.NO.getCode());
      update.put("reuse_tag", "");
    }
    itemList.forEach(r -> {
      Long subId = Long.valueOf(r.get("id").toString());
      // The lock key is per ticket id, so concurrent repeat calculations on the same ticket
      // serialize here; the holder value equals the key.
      String lockKey = String.format("%s:%s", "image:checkTicketRepeat", subId);
      String subtTicketCode = r.get("ticket_code").toString();
      // The flag update is written before the lock is taken, so the flags change even when locking
      // later fails; only the reuse/relation rows depend on the lock.
      Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
      boolean getLock = true;
      try {
        getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30 * 1000, 3, 2000L);
      } catch (Exception e) {
        logger.error("redis获取锁失败:" + lockKey, e);
        // The shared update object is mutated here, so the exception fields stay in it for every
        // later item in this loop.
        update.put("is_exception", 1);
        String exceptionInfo = StringHelp.safeToString(r.get("exception_info"));
        if (!exceptionInfo.contains("计算重复异常;")) {
          exceptionInfo = exceptionInfo + "计算重复异常;";
        }
        update.put("exception_info", exceptionInfo);
        ticketService.updateTicketByParam(subId, subtTicketCode, update);
        return;
      }
      try {
        // Relation rows are rebuilt only when the flag update touched a row and the lock was
        // obtained; otherwise the old rows stay.
        if (updateCount > 0 && getLock) {
          if (isReuse) {
            // Old reuse and relation rows are removed first so a ticket is held in only one of the
            // two tables after the switch.
            billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
            billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
            BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, subtTicketCode, uuId, tenantId, r.get("bill_code").toString(), r.get("scan_user_name").toString());
            billTicketReuseService.insertBillTicketReuse(entity);
          } else {
            billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
            billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
            Date scanCreateTime = null;
            try {
              // A missing or non-numeric scan_time falls back to epoch zero rather than aborting
              // the item.
              scanCreateTime = new Date(Long.parseLong(String.valueOf(r.get("scan_time"))));
            } catch (NumberFormatException e) {
              scanCreateTime = new Date(0);
            }
            BillTicketRelationEntity entity = billTicketRelationService.setBillTicketRelationEntity(subId, subtTicketCode, uuId, tenantId, StringHelp.safeToString(r.get("bill_code")), StringHelp.safeToString(r.get("scan_user_name")), scanCreateTime, StringHelp.safeToString(r.get("batch_no")));
            billTicketRelationService.insertBillTicketRelation(entity);
          }
        }
      } finally {
        try {
          redisUtils.releaseDistributedLock(lockKey, lockKey);
        } catch (Exception e) {
          logger.error("redis释放锁失败:" + lockKey, e);
        }
      }
    });

  }

}
