/*
 * Contract for reports. It covers writing a generated report to an HTTP response, building data
 * for a style subtype and record id, and inserting, reading, updating and deleting report styles.
 */
package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.enums.StyleSmallTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface ReportService {

    /**
     * Returns nothing, because the report is written into the supplied servlet response.
     */
    void generator(ReportOptions options, HttpServletResponse httpServletResponse);

    Map<String,String> createData(StyleSmallTypeEnum styleSmallTypeEnum, Long id);

    String getBiNoByType(StyleSmallTypeEnum styleSmallTypeEnum,Long id);

    Map<String, Object> getStyle(String code);

    Map<String, Object> getStyle(String code,Long id);

    void insertStyle(ReportStyle style);

    void updateStyle(ReportStyle style);
    void deleteStyle(Long id);


}
