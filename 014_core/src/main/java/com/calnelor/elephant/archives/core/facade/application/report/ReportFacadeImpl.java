/*
 * Spring service that implements ReportFacade by passing each call straight to ReportService,
 * adding no checks of its own. For report generation it also takes the servlet response out of the
 * options and passes it as a separate second argument.
 */
package com.calnelor.elephant.archives.core.facade.application.report;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;
import com.calnelor.elephant.archives.core.business.management.context.service.ReportService;

import org.springframework.stereotype.Service;

@Service
public class ReportFacadeImpl implements ReportFacade {
  private final ReportService reportService;

  @Override
  public void generator(ReportOptions reportOptions) {
    reportService.generator(reportOptions, reportOptions.getServletResponse());
  }

  @Override
  public void insertStyle(ReportStyle reportStyle) {
    reportService.insertStyle(reportStyle);
  }

  @Override
  public void updateStyle(ReportStyle reportStyle) {
    reportService.updateStyle(reportStyle);
  }

  @Override
  public void deleteStyle(Long styleId) {
    reportService.deleteStyle(styleId);
  }

  /**
   * Constructor injection: Spring supplies the ReportService once, and the final field is never
   * reassigned.
   */
  public ReportFacadeImpl(ReportService reportService) {
    this.reportService = reportService;
  }
}
