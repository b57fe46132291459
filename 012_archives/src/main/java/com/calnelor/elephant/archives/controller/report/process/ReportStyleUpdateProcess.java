/*
 * Updates an existing report style. check requires an id and runs general validation. process maps
 * the request to a ReportStyle, sets the business type, enable status and small type from their
 * codes, and saves the entity with ReportFacade.updateStyle. The flow mirrors the insert process,
 * but check here does not look up the codes.
 */
package com.calnelor.elephant.archives.controller.report.process;

import com.calnelor.elephant.archives.client.dto.report.ReportStyleRequest;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.enums.StyleSmallTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.report.ReportFacade;
import com.calnelor.elephant.archives.mapper.ReportMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.UniteIsEnable;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class ReportStyleUpdateProcess extends AbstractProcess<ReportStyleRequest, Boolean> {

    private final ReportMapper reportMapper;
    private final ReportFacade reportFacade;

    @Override
    protected void check(ReportStyleRequest request) throws ValidationException {
        // The id is checked first because it selects the style to change.
        ValidateUtils.checkNotNull(request.getId(), "样式编号不能为空");
        ValidateUtils.validate(request);
    }

    @Override
    protected CommonResponse<Boolean> process(ReportStyleRequest request) throws RuntimeException {
        ReportStyle reportStyle = reportMapper.map(request);
        // A blank business type is left as the mapper set it; no setter is called for it.
        if (StringUtils.isNotBlank(request.getBusinessType())) {
            reportStyle.setBusinessType(BusinessType.fromCode(request.getBusinessType()));
        }
        // The codes are not verified in check, so these fields take whatever fromCode returns for
        // the request's values.
        reportStyle.setEnableStatus(UniteIsEnable.fromCode(request.getEnableStatus().toString()));
        reportStyle.setSmallType(EnumUtil.fromCode(StyleSmallTypeEnum.class, request.getSmallType()));
        reportFacade.updateStyle(reportStyle);
        return CommonResponse.ok("报表样式修改成功", true);
    }

    public ReportStyleUpdateProcess(ReportMapper reportMapper,
                                    ReportFacade reportFacade) {
        this.reportMapper = reportMapper;
        this.reportFacade = reportFacade;
    }
}
