package com.calnelor.elephant.image.core.facade.application.errorcode;

import com.calnelor.elephant.image.core.facade.dto.errorcode.ProjectApiDto;

import java.util.List;

/**
 * Per-tenant view and editing of API error codes.
 */
public interface ErrorCodeFacade {
    /**
     * 查询项目下自定义错误码
     * @param tenantCode
     * @return
     */
    List<ProjectApiDto> listProjectApiList(String tenantCode);

    /**
     * 修改租户错误码
     * @param tenantCode
     * @param apiId
     * @param errorCode
     * @param message
     */
    void editErrorCodeMessage(String tenantCode, long apiId, String errorCode, String message);
}
