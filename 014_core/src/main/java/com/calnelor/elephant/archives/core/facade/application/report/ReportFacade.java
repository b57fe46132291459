package com.calnelor.elephant.archives.core.facade.application.report;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;

/**
 * Report generation and report style maintenance: creating, updating and deleting the styles a
 * report can be rendered with.
 */
public interface ReportFacade {
  /**
   * 报表生成
   *
   * @param reportOptions 报表参数封装请求
   */
  void generator(ReportOptions reportOptions);

  /**
   * 插入风格
   *
   * @param reportStyle style
   */
  void insertStyle(ReportStyle reportStyle);

  /**
   * 更新风格
   *
   * @param reportStyle style
   */
  void updateStyle(ReportStyle reportStyle);

  /**
   * 删除风格
   *
   * @param styleId styleId
   */
  void deleteStyle(Long styleId);
}
