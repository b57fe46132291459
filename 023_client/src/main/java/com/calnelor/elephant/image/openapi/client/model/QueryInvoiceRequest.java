package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
* 发票查询请求对象
*/

@Data
public class QueryInvoiceRequest implements Serializable {

  /**
   * 发票代码,支持多个
   */
  private List<String> inTicketCodes;

  /**
   * 不包含发票代码,支持多个
   */
  private List<String> notInTicketCodes;

  /**
   * 查验状态
   */

  private String checkStatus;

  /**
   * 发票种类
   */
  private List<String> invoiceTypes;

  /**
   * 是否包含异常
   */
  private String exceptionKey;

  /**
   * 票据id
   */
  private List<String> ticketIds;

  /**
   * 是否重票
   */
  private String isRepeat;

  /**
   * 查询提交状态
   */
  private String commitStatus;

  /**
   * 查询发票处理状态
   */
  private String recStatus;

  /**
   * 开始时间
   */
  private String startTime;

  /**
   * 结束时间
   */
  private String endTime;

  /**
   * 是否删除
   */
  private Boolean isDelete = false;

  /**
   * 页码
   */
  private Integer pageNo = 1;

  /**
   * 每页数
   */
  private Integer pageSize = 20;
}
