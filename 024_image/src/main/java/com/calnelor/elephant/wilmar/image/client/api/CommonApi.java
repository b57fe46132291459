/*
 * Declares shared routes under /common, all mapped to GET, that return lookup data such as entity
 * metadata, the authorized user and settings.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.DiagnoseRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetPendingBillTicketOrgIdRequest;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import java.util.List;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of CommonController (under ApiV1Image.PATH).
 */
public interface CommonApi {

    /**
     * Returns a bare String rather than CommonResponse, so its body is not wrapped in the envelope
     * every other route here uses.
     */
    @RequestMapping(value = "/common/diagnose", produces = {"application/json"}, method = {RequestMethod.GET})
    String diagnose(DiagnoseRequest request);

    /**
     * The path segment must convert to Integer, so /common/entity/3/children binds 3, while a
     * non-numeric segment cannot bind to configDataMappingType.
     */
    @RequestMapping(value = "/common/entity/{configDataMappingType}/children",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse getEntityChildren(Integer configDataMappingType, BaseRequest request);

    /**
     * Here the entity code is a String segment, e.g. /common/entity/abc/fields binds abc, and the
     * payload is a list of strings.
     */
    @RequestMapping(value = "/common/entity/{entityCode}/fields",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse<List<String>> getEntityFields(String entityCode, BaseRequest request);

    /**
     * The payload is an IAuthorizedUser from the tenant security package, taken with nothing
     * beyond BaseRequest.
     */
    @RequestMapping(value = "/common/userInfo",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse<IAuthorizedUser> getUserInfo(BaseRequest request);

    @RequestMapping(value = "/common/settings",
        produces = "application/json", 
        method = RequestMethod.GET)
    CommonResponse<JSONObject> settings(BaseRequest request);

    @RequestMapping(value = "/common/getPendingBillTicketOrgId", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse getPendingBillTicketOrgId(GetPendingBillTicketOrgIdRequest request);
}
