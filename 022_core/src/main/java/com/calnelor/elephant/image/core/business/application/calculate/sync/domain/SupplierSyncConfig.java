package com.calnelor.elephant.image.core.business.application.calculate.sync.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * 供应商同步配置对象
 */
@Data
public class SupplierSyncConfig implements Serializable {

  /**
   * 云账户同步的云单外部状态列表
   */
  private List<String> syncExtStatuses;

  /**
   * 是否同步云单到采购方账户
   */
  private boolean syncPurchaserBill = false;

  /**
   * 是否同步云票到采购方账户
   */
  private boolean syncPurchaserTicket = true;

  /**
   * 云账户同步的云票发票类型
   */
  private List<String> syncInvoiceTypes = new ArrayList<>();

  /**
   * 同步云票到中心用户时是否保留云单信息至外键的云单字段
   */
  private boolean syncPurchaserTicketWithBillInfo = false;

  /**
   * 同步云票到中心用户后是否进行查重与复用检查
   */
  private boolean syncPurchaserTicketCheck = true;

  /**
   * 云账户云票自动提交给中心用户采购方的发票类型
   */
  private List<String> autoCommitInvoiceTypes = new ArrayList<>();

  /**
   * 删除采购方账户影像时可删除的外部状态
   */
  private List<String> deleteExtStatuses;

  /**
   * 是否删除采购方云单信息
   */
  private boolean deletePurchaserBill = false;

  /**
   * 是否删除采购方云票信息
   */
  private boolean deletePurchaserTicket = true;

}
