/*
 * Creates a new report style. check validates the request and confirms that each coded field
 * resolves to a known value. process maps the request to a ReportStyle, replaces the coded fields
 * with the resolved enum values and stores the entity through ReportFacade.insertStyle. Both
 * methods resolve the same codes the same way, so a change to one lookup must be made in both
 * places.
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
public class ReportStyleInsertProcess extends AbstractProcess<ReportStyleRequest, Boolean> {

    private final ReportMapper reportMapper;
    private final ReportFacade reportFacade;

    @Override
    protected void check(ReportStyleRequest request) throws ValidationException {
        // General request validation runs before the code lookups below.
        ValidateUtils.validate(request);
        // Business type is optional: a blank value skips the lookup, while a non-blank one must
        // match a BusinessType code.
        if (StringUtils.isNotBlank(request.getBusinessType())) {
            ValidateUtils.checkNotNull(BusinessType.fromCode(request.getBusinessType()), "业务类型错误");
        }
        // The status is looked up by its toString() form, so a null status would throw here before
        // the null check is reached.
        ValidateUtils.checkNotNull(UniteIsEnable.fromCode(request.getEnableStatus().toString()), "启用禁用状态错误");
        ValidateUtils.checkNotNull(EnumUtil.fromCode(StyleSmallTypeEnum.class, request.getSmallType()), "档案样式小类错误");
    }

    @Override
    protected CommonResponse<Boolean> process(ReportStyleRequest request) throws RuntimeException {
        ReportStyle reportStyle = reportMapper.map(request);
        // With a blank business type, the entity keeps whatever value the mapper gave it.
        if (StringUtils.isNotBlank(request.getBusinessType())) {
            reportStyle.setBusinessType(BusinessType.fromCode(request.getBusinessType()));
        }
        reportStyle.setEnableStatus(UniteIsEnable.fromCode(request.getEnableStatus().toString()));
        reportStyle.setSmallType(EnumUtil.fromCode(StyleSmallTypeEnum.class, request.getSmallType()));
        reportFacade.insertStyle(reportStyle);
        return CommonResponse.ok("报表样式新建成功", true);
    }

    public ReportStyleInsertProcess(ReportMapper reportMapper,
                                    ReportFacade reportFacade) {
        this.reportMapper = reportMapper;
        this.reportFacade = reportFacade;
    }
}
