/*
 * Deletes a report style by its id: check rejects a request with no id, and process passes the id
 * to ReportFacade.deleteStyle and reports success.
 */
package com.calnelor.elephant.archives.controller.report.process;

import com.calnelor.elephant.archives.client.dto.report.ReportStyleRequest;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.report.ReportFacade;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class ReportStyleDeleteProcess extends AbstractProcess<ReportStyleRequest, Boolean> {

    private final ReportFacade reportFacade;

    @Override
    protected void check(ReportStyleRequest request) throws ValidationException {
        // Only the id is required; the other fields of the shared style request play no part in
        // deletion.
        ValidateUtils.checkNotNull(request.getId(), "样式编号不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(ReportStyleRequest request) throws RuntimeException {
        // Success is returned once deleteStyle returns; any exception it throws propagates to the
        // caller instead.
        reportFacade.deleteStyle(request.getId());
        return CommonResponse.ok("报表样式删除成功", true);
    }

    public ReportStyleDeleteProcess(ReportFacade reportFacade) {
        this.reportFacade = reportFacade;
    }
}
