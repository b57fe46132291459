package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.calnelor.elephant.archives.core.facade.dto.sort.InvoiceOperateDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.util.List;

import javax.validation.Valid;

/**
 * Manual sorting entry points. Every operation runs under OqsTransactional, so its repository
 * calls share one OQS transaction.
 */
public interface ArchivesSortingFacade {

  /**
   * 档案电子+原始凭证组合
   *
   * @param eleAndPaperList 电子凭证ID和原始凭证ID集合
   */
  @OqsTransactional
  void combination(List<Long> eleAndPaperList);

  /**
   * 档案取消组合
   *
   * @param ids id集合
   * @return string
   */
  @OqsTransactional
  String cancelCombination(List<Long> ids);

  /**
   * 提交整理
   *
   * @param uiParam 集合
   */
  @OqsTransactional
  void submit(List<Long> uiParam);

  /**
   * 手工整理-添加发票
   *
   * @param sortingParam 添加发票参数
   */
  @OqsTransactional
  void addInvoice(@Valid InvoiceOperateDto sortingParam);

  /**
   * 手工整理-移除发票
   *
   * @param sortingParam 移除发票参数
   */
  @OqsTransactional
  void removeInvoice(@Valid InvoiceOperateDto sortingParam);
}
