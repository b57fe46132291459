/*
 * Exposes the image module's shared endpoints. Almost every method passes its input to one
 * injected process bean and returns that bean's response, building a BaseRequest or
 * ConfigSettingRequest first when the caller gives only raw values. getUserInfo and addErrors do
 * their work inline: one returns the current user from UserInfoHolder, the other records front-end
 * errors in LogContext. The fields are Spring-injected and hold no per-request state, so the
 * methods can run in any order.
 */
package com.calnelor.elephant.image.controller.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.CommonApi;
import com.calnelor.elephant.image.client.model.CollectErrorsRequest;
import com.calnelor.elephant.image.client.model.ConfigSettingRequest;
import com.calnelor.elephant.image.client.model.DiagnoseRequest;
import com.calnelor.elephant.image.client.model.MobileUploadHandleRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.common.process.DiagnoseProcess;
import com.calnelor.elephant.image.controller.common.process.DownloadProcess;
import com.calnelor.elephant.image.controller.common.process.GetEntityChildrenProcess;
import com.calnelor.elephant.image.controller.common.process.GetConfigMenuProcess;
import com.calnelor.elephant.image.controller.common.process.GetConfigSettingProcess;
import com.calnelor.elephant.image.controller.common.process.GetEntityFieldsProcess;
import com.calnelor.elephant.image.controller.common.process.GetSettingsProcess;
import com.calnelor.elephant.image.controller.common.process.GetUserDepartmentProcess;
import com.calnelor.elephant.image.controller.common.process.MobileUploadHandleProcess;
import com.calnelor.elephant.image.controller.common.process.SaveConfigSettingProcess;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.xlog.core.model.LogContext;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * @ClassName CommonController
 * @Description 公用接口
 */
@ApiV1Image
public class CommonController extends BaseController implements CommonApi {

    @Autowired
    private GetEntityFieldsProcess getEntityFieldsProcess;

    @Autowired
    private GetEntityChildrenProcess getEntityChildrenProcess;

    @Autowired
    private DiagnoseProcess diagnoseProcess;

    @Autowired
    private GetSettingsProcess getSettingsProcess;

    @Autowired
    private GetUserDepartmentProcess getUserDepartmentProcess;

    /**
     * This endpoint is mapped here, not declared in CommonApi. It unwraps the process result, so
     * the body is that plain string rather than a CommonResponse wrapper.
     */
    @GetMapping("/common/diagnose")
    public String diagnose(DiagnoseRequest request) {
        return diagnoseProcess.execute(request).getResult();
    }

    @Override
    public CommonResponse getEntityChildren(@PathVariable Integer configDataMappingType, BaseRequest request) {
        return getEntityChildrenProcess.execute(configDataMappingType, request);
    }

    @Override
    public CommonResponse<List<String>> getEntityFields(@PathVariable String entityCode, BaseRequest request) {
        return getEntityFieldsProcess.execute(entityCode, request);
    }

    @Override
    public CommonResponse<IAuthorizedUser> getUserInfo(BaseRequest request) {
        // Returns whatever UserInfoHolder currently holds, unchanged, with no process or lookup in
        // between.
        return CommonResponse.ok("成功", UserInfoHolder.get());
    }

    @Override
    public CommonResponse<JSONObject> settings(BaseRequest request) {
        return getSettingsProcess.execute(request);
    }

    public CommonResponse<JSONArray> userDepartment(@Valid BaseRequest request) {
        return getUserDepartmentProcess.execute(request);
    }


    @Autowired
    private DownloadProcess downloadProcess;

    @GetMapping("/common/download")
    public ResponseEntity<StreamingResponseBody> download(@RequestParam String fileName, @RequestParam String key) {
        return downloadProcess.execute(fileName, key);
    }

    @Autowired
    private MobileUploadHandleProcess mobileUploadHandleProcess;

    @Autowired
    private SaveConfigSettingProcess saveConfigSettingProcess;

    @Autowired
    private GetConfigMenuProcess getConfigMenuProcess;

    @Autowired
    private GetConfigSettingProcess getConfigSettingProcess;

    @Override
    public CommonResponse mobileUploadHandle(MobileUploadHandleRequest request) {
        return mobileUploadHandleProcess.execute(request);
    }

    @Override
    public CommonResponse saveConfig(String code, JSONObject config) {
        // The save process takes one request object, so the path code and JSON body are bundled
        // together here.
        return saveConfigSettingProcess.execute(new ConfigSettingRequest(code, config));
    }

    @Override
    public CommonResponse getConfigMenu() {
        // The menu needs no caller input, so a fresh, empty BaseRequest satisfies the process
        // signature.
        return getConfigMenuProcess.execute(new BaseRequest());
    }

    @Override
    public CommonResponse getConfig(String code) {
        BaseRequest request = new BaseRequest();
        // The config code is carried in the request's rid field, which is how
        // GetConfigSettingProcess receives it.
        request.setRid(code);
        return getConfigSettingProcess.execute(request);
    }

    /** 上传前端异常: the page's errors are written with this request's log event. */
    @Override
    public CommonResponse addErrors(CollectErrorsRequest request) {
        // The page code and the error list are stored under the fixed keys pageCode and
        // frontErrors. No other handling happens here, and the reply is success for any input.
        LogContext.setLogPoint("pageCode", request.getPageCode());
        LogContext.setLogPoint("frontErrors", request.getErrors());
        return CommonResponse.ok("成功");
    }
}
