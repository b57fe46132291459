/*
 * Issues and looks up ticket serial numbers stored as "ticketSerialNumber" entities.
 * bulidTicketFormAndTicketOtherSerialNumber reuses today's number for a settlement when one exists
 * and otherwise calls generateSerialNumber. generateSerialNumber builds a new number from a prefix
 * chosen by bill type, ticket code and invoice type, followed by today's date, a random code and
 * the purchaser number, and then stores it. deleteSerialNumber asks TicketService whether any
 * ticket still uses a number and removes the stored record only when none does. Both lookups
 * return the earliest-created match.
 */
package com.calnelor.elephant.wilmar.image.core.domain.ticket.impl;

import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketSerialNumberEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketSerialNumberServiceImpl implements TicketSerialNumberService {

  @Autowired
  private EntityServiceWrapper entityService;
  @Autowired
  private TicketService ticketService;

  protected Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Returns null when no entity class is registered under the code.
   */
  private IEntityClass entityClass() {
    Optional<IEntityClass> entityOpt = entityService.loadByCode("ticketSerialNumber");
    if (!entityOpt.isPresent()) {
      return null;
    }
    return entityOpt.get();
  }


  /**
   * Returns the new id, or 0L when create answers with Left.
   */
  @Override
  public Long insertTicketSerialNumber(TicketSerialNumberEntity entity) {
    Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
    if (longEither.isLeft()) {
      return 0L;
    }
    return longEither.get();
  }


  /**
   * Matches on both the date value and the settlement number. When several records match, the
   * create_time ascending sort makes the earliest one the result; a failed query or no match gives
   * null.
   */
  @Override
  public TicketSerialNumberEntity querySerialNumber(Integer serialDate, String settlementNo) {
    RequestBuilder request = new RequestBuilder()
        .field("serial_date", ConditionOp.eq, serialDate)
        .field("settlement_no", ConditionOp.eq, settlementNo)
        .sort("create_time", "asc");
    ConditionQueryRequest conditionQueryRequest = request.build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), conditionQueryRequest);
    if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
      return null;
    }

    List<TicketSerialNumberEntity> list = BeanUtils.convertObject(either.get()._2, TicketSerialNumberEntity.class);

    return list.get(0);
  }


  /**
   * 查询或生成流水号
   */
  @Override
  public String bulidTicketFormAndTicketOtherSerialNumber(String settlementNo, String billTypeCode, String ticketCode, String invoiceTpe, String purchaserNo) {
    // The date string from DateHelp.getYMD is parsed to an Integer so it compares with the numeric
    // serial_date field, the same value generateSerialNumber stores.
    Integer serialDate = Integer.valueOf(DateHelp.getYMD(new Date()));
    TicketSerialNumberEntity ticketSerialNumberEntity = querySerialNumber(serialDate, settlementNo);
    // A hit means the same settlement number on the same day gets back the same serial number, and
    // no new record is written.
    if (ticketSerialNumberEntity != null) {
      return ticketSerialNumberEntity.getSerialNumber();
    }
    //  INA-采购数电发票，INB-采购数电专票，INC-采购入账通知，IND-采购其他收票，IBK-数电回单
    return generateSerialNumber(billTypeCode, ticketCode, invoiceTpe, purchaserNo, settlementNo);
  }


  @Override
  public String generateSerialNumber(String billTypeCode, String ticketCode, String invoiceTpe, String purchaserNo, String settlementNo) {
    StringBuilder sb = new StringBuilder();

    String prefix = "";
    // purchaseBill with ticketForm gives "INC", purchaseBill with ticketOther gives "IND", and
    // bankBill with ticketInvoice gives "IBK". purchaseBill with ticketInvoice depends on the
    // invoice type. Any other combination, including a ticketInvoice whose type matches none of
    // the four listed codes, leaves the prefix empty, so the number begins with the date.
    if ("purchaseBill".equals(billTypeCode)) {

      if ("ticketInvoice".equals(ticketCode)) {
        if (InvoiceTypeEnum.SE_INVOICE.getCode().equals(invoiceTpe) || InvoiceTypeEnum.QS_INVOICE.getCode().equals(invoiceTpe)) {
          prefix = "INA";
        } else if (InvoiceTypeEnum.CE_INVOICE.getCode().equals(invoiceTpe) || InvoiceTypeEnum.QC_INVOICE.getCode().equals(invoiceTpe)) {
          prefix = "INB";
        }
      } else if ("ticketForm".equals(ticketCode)) {
        prefix = "INC";
      } else if ("ticketOther".equals(ticketCode)) {
        prefix = "IND";
      }

    } else if ("bankBill".equals(billTypeCode)) {
      if ("ticketInvoice".equals(ticketCode)) {
        prefix = "IBK";
      }
    }

    String dayStr = DateHelp.getYMD(new Date());
    // The layout is prefix, date, the six-character code from StringHelp.getRandomCode, then
    // purchaserNo. For example, prefix "INC" and purchaserNo "P1" give "INC", then the date, then
    // six random characters, then "P1".
    sb.append(prefix).append(dayStr).append(StringHelp.getRandomCode(6)).append(purchaserNo);
    TicketSerialNumberEntity ticketSerialNumberEntity = new TicketSerialNumberEntity();
    ticketSerialNumberEntity.setSerialNumber(sb.toString());
    // The same date string feeds both the number text and serial_date, so the record is found by
    // the date lookup on the day it was made.
    ticketSerialNumberEntity.setSerialDate(Integer.valueOf(dayStr));
    // An empty settlementNo leaves the settlement field unset on the stored record.
    if (ValidatorUtil.isNotEmpty(settlementNo)) {
      ticketSerialNumberEntity.setSettlementNo(settlementNo);
    }
    insertTicketSerialNumber(ticketSerialNumberEntity);
    logger.info("-----serialNumber:{}", sb.toString());
    return sb.toString();
  }


  /**
   * Returns true on every path. An empty serial number, a number still used by one of the tenant's
   * tickets, and a number with no stored record all end without a delete.
   */
  @Override
  public boolean deleteSerialNumber(Long tenantId, String serialNumber) {
    if (ValidatorUtil.isEmpty(serialNumber)) {
      return true;
    }
    // A count above zero means a ticket still refers to this number, so the record must stay.
    int count = ticketService.countMyTicketBySerialNumber(tenantId, "ticket", serialNumber);
    if (count > 0) {
      return true;
    }
    TicketSerialNumberEntity ticketSerialNumberEntity = querySerialNumber(serialNumber);
    if (ticketSerialNumberEntity == null) {
      return true;
    }
    entityService.deleteOne(entityClass(), ticketSerialNumberEntity.getId());

    return true;
  }


  /**
   * Looks up by serial number alone. If duplicates exist, the earliest by create_time is returned;
   * a failed query or no match gives null.
   */
  @Override
  public TicketSerialNumberEntity querySerialNumber(String serialNumber) {
    RequestBuilder request = new RequestBuilder().field("serial_number", ConditionOp.eq, serialNumber)
        .sort("create_time", "asc");
    ConditionQueryRequest conditionQueryRequest = request.build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), conditionQueryRequest);
    if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
      return null;
    }

    List<TicketSerialNumberEntity> list = BeanUtils.convertObject(either.get()._2, TicketSerialNumberEntity.class);

    return list.get(0);
  }

}
