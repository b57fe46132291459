package com.calnelor.elephant.image.core.business.application.collect.compare.service;

import com.calnelor.elephant.image.core.business.application.collect.compare.domain.SyncBizOrderBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.imagesaas.entity.Ticket;

import java.util.List;
import java.util.Map;

/**
 * 发票对比接口.
 */
public interface SyncCompareService {

  /**
   * 同步主表数据.
   *
   * @param bill 主表数据
   * @param userId 用户名
   * @param displayName 显示名字
   * @param type 类型
   * @return boolean
   */
  boolean syncBill(Map<String, Object> bill, Long userId, String displayName, String type);

  /**
   * 删除单据.
   *
   * @param type 类型
   * @param userId 用户名
   * @param refBillId refBillId
   * @return boolean
   */
  boolean deleteBill(Integer type, Long userId, String refBillId);

  /**
   * 按批次处理电票数据.
   *
   * @param userId 用户名
   * @param imageInfoList 影像信息
   * @param tenantId 租户id
   * @param tenantCode 租户编号
   * @param start 开始标志
   * @return boolean
   */
  boolean syncElectricBill(Long userId, List<Map<String, Object>> imageInfoList, Long tenantId,
      String tenantCode, String start);

  /**
   * 单据同步
   *
   * @param syncBizOrderBean 同步单据数据结构
   * @return boolean
   */
  boolean syncBizOrder(SyncBizOrderBean syncBizOrderBean);

  /**
   * 按单据同步发票
   *
   * @param syncBizOrderBean 同步单据数据结构
   * @param bizOrder 单据信息
   * @param ticket 发票信息
   * @return ticket ids
   */
  List<Long> syncTicketByBizOrder(SyncBizOrderBean syncBizOrderBean,
      BaseBillEntity bizOrder, List<Ticket> ticket);

  /**
   * 按单据计算、自动提交、自动稽核
   */
  boolean calculateAndCommitAndCompareBill(Long tenantId, String billCode, boolean isCompare
          , List<String> exceptionals, List<String> businesses);
}
