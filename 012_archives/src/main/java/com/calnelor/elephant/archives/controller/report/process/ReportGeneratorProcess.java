/*
 * Turns a report request into ReportOptions and hands them to ReportFacade to generate the report.
 * process maps the request, copies the small type, adds a token read from the current HTTP request
 * and the current servlet response, then calls the facade and returns true. The request and
 * response come from Spring's thread-bound RequestContextHolder, so process must run on the thread
 * serving the HTTP call.
 */
package com.calnelor.elephant.archives.controller.report.process;

import com.calnelor.elephant.archives.client.dto.report.ReportRequest;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.facade.application.report.ReportFacade;
import com.calnelor.elephant.archives.mapper.ReportMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Dispatch(isDefault = true)
@Service
public class ReportGeneratorProcess extends AbstractProcess<ReportRequest, Boolean> {

    private final ReportMapper reportMapper;
    private final ReportFacade reportFacade;

    /**
     * No validation here: every request goes straight on to mapping as it is.
     */
    @Override
    protected void check(ReportRequest request) throws ValidationException {
    }

    @Override
    protected CommonResponse<Boolean> process(ReportRequest request) throws RuntimeException {
        // This is null when no request is bound to the current thread; the token and response
        // lookups below would then throw NullPointerException.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        ReportOptions options = reportMapper.map(request);
        options.setSmallType(request.getSmallType());
        options.setToken(CommonTools.getToken(servletRequestAttributes.getRequest()));
        options.setServletResponse(servletRequestAttributes.getResponse());
        reportFacade.generator(options);
        return CommonResponse.ok("", true);
    }

    public ReportGeneratorProcess(ReportMapper reportMapper,
                                  ReportFacade reportFacade) {
        this.reportMapper = reportMapper;
        this.reportFacade = reportFacade;
    }
}
