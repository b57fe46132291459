/*
 * Serves the image module's common API by implementing CommonApi and handing each call to a
 * dedicated process bean. Each process validates the request and builds the CommonResponse, so
 * this controller holds no logic of its own. The exceptions are getUserInfo, which answers
 * directly from UserInfoHolder, and download, which maps its own GET route and returns whatever
 * DownloadProcess yields. The diagnose endpoint returns a bare HTML string instead of a
 * CommonResponse.
 */
package com.calnelor.elephant.wilmar.image.controller.common;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.CommonApi;
import com.calnelor.elephant.wilmar.image.client.model.DiagnoseRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetPendingBillTicketOrgIdRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.common.process.DiagnoseProcess;
import com.calnelor.elephant.wilmar.image.controller.common.process.DownloadProcess;
import com.calnelor.elephant.wilmar.image.controller.common.process.GetEntityChildrenProcess;
import com.calnelor.elephant.wilmar.image.controller.common.process.GetEntityFieldsProcess;
import com.calnelor.elephant.wilmar.image.controller.common.process.GetPendingBillTicketOrgIdProcess;
import com.calnelor.elephant.wilmar.image.controller.common.process.GetSettingsProcess;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@ApiV1Image
public class CommonController extends BaseController implements CommonApi {
    /**
     * Each process bean is injected by type, and each field has a distinct class, so no qualifier
     * is needed.
     */
    @Autowired
    private GetEntityFieldsProcess getEntityFieldsProcess;

    @Autowired
    private GetEntityChildrenProcess getEntityChildrenProcess;

    @Autowired
    private DiagnoseProcess diagnoseProcess;

    @Autowired
    private GetSettingsProcess getSettingsProcess;

    @Autowired
    private GetPendingBillTicketOrgIdProcess getPendingBillTicketOrgIdProcess;

    @Autowired
    private DownloadProcess downloadProcess;

    /**
     * 诊断
     *
     * @param request
     * @return
     */
    @Override
    public String diagnose(DiagnoseRequest request) {
        // Unwraps the CommonResponse and returns only the HTML report string built by
        // DiagnoseProcess.
        return diagnoseProcess.execute(request).getResult();
    }

    /**
     * 模板分类下拉列表查询
     *
     * @param configDataMappingType
     * @return
     */
    @Override
    public CommonResponse getEntityChildren(@PathVariable Integer configDataMappingType, BaseRequest request) {
        // Passes the numeric template category from the path. An unknown code comes back as a
        // failed response, not an exception.
        return getEntityChildrenProcess.execute(configDataMappingType, request);
    }

    @Override
    public CommonResponse<List<String>> getEntityFields(@PathVariable String entityCode, BaseRequest request) {
        // The entity code from the path goes straight to the process, which builds the list of
        // field names.
        return getEntityFieldsProcess.execute(entityCode, request);
    }

    @Override
    public CommonResponse<IAuthorizedUser> getUserInfo(BaseRequest request) {
        // No process object is involved here. The response carries whatever user the security
        // layer stored in UserInfoHolder for this request.
        return CommonResponse.ok("成功", UserInfoHolder.get());
    }

    /**
     * 获取功能开关
     *
     * @return
     */
    @Override
    public CommonResponse<JSONObject> settings(BaseRequest request) {
        // Returns the settings JSON stored for the caller's tenant.
        return getSettingsProcess.execute(request);
    }

    /**
     * 推送缺少组织id的单据或单证进行同步
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse getPendingBillTicketOrgId(@Valid GetPendingBillTicketOrgIdRequest request) {
        // @Valid runs bean validation on the request before the process runs. The process then
        // also requires a non-empty type and sends its queue messages before this returns.
        return getPendingBillTicketOrgIdProcess.execute(request);
    }

    /**
     * 文件下载
     *
     * @param fileName
     * @param key
     * @return
     */
    @GetMapping("/common/download")
    public Object download(@RequestParam String fileName, @RequestParam String key) {
        // Both parameters are required by @RequestParam, so Spring rejects a request missing
        // either one before the process runs.
        return downloadProcess.execute(fileName, key);
    }
}
