/*
 * Serves a read-only bill viewing API that needs no login: each endpoint takes a keyCode request
 * parameter, looks it up in Redis, and proceeds only if it maps to a JSON token holding tenantId,
 * tenantCode and requestNo. The private check method does this lookup and puts an AuthorizedUser
 * with the token's tenant into UserInfoHolder, so every handler calls it first and clears the
 * holder in a finally block. Most handlers then replace the bill code sent by the client with the
 * token's requestNo before passing the request to a process bean or an SDK controller. The two
 * entity queries also limit results to the token's tenant.
 */
package com.calnelor.elephant.image.controller.noauth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillDetailBean;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageReturnLogListRequest;
import com.calnelor.elephant.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.ImageReturnDTO;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.image.process.GetImageStreamProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetBillCodeProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetBillDataImageDetailProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetImageCountProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetImageListProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetImageReturnLogListProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetTicketDataProcess;
import com.calnelor.elephant.image.controller.noauth.process.NoAuthGetTicketDetailProcess;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.controller.DictController;
import com.calnelor.ultraman.oqsengine.sdk.controller.EntityController;
import com.calnelor.ultraman.oqsengine.sdk.controller.UltFormSettingController;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RowItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.naming.directory.NoSuchAttributeException;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 类功能: 免授权调阅服务-账单查看<br />
 */
@RestController
@RequestMapping("/view/bill")
public class BillViewController extends BaseController {

    @Autowired
    private NoAuthGetBillCodeProcess getBillCodeProcess;

    @Autowired
    private NoAuthGetBillDataImageDetailProcess getBillDataImageDetailProcess;

    @Autowired
    private NoAuthGetImageListProcess getImageListProcess;

    @Autowired
    private NoAuthGetImageCountProcess getImageCountProcess;

    @Autowired
    private GetImageStreamProcess getImageStreamProcess;

    @Autowired
    private NoAuthGetImageReturnLogListProcess getImageReturnLogListProcess;

    @Autowired
    private NoAuthGetTicketDetailProcess getTicketDetailProcess;

    @Autowired
    private NoAuthGetTicketDataProcess getTicketDataProcess;

    /**
     * Called as plain beans; each handler below wraps one of their methods with the token check
     * and tenant setup.
     */
    @Autowired
    private DictController dictController;

    @Autowired
    private UltFormSettingController ultFormSettingController;

    @Autowired
    private EntityController entityController;

    /**
     * Holds the issued tokens: the key is the keyCode the client sends and the value is the
     * token's JSON text.
     */
    @Autowired
    private RedisUtils redisUtils;

    /**
     * Spring injects a proxy to the request being handled, so check can read keyCode from the
     * current call even though this controller is a shared singleton.
     */
    @Resource
    private HttpServletRequest servletRequest;

    /**
     * 校验请求携带的调阅凭证，并把凭证中的租户信息放入上下文
     */
    private JSONObject check(){

        // Precondition for every endpoint: the credential comes as the keyCode query or form
        // parameter, not in the path or body.
        String keyCode = servletRequest.getParameter("keyCode");
        if (ValidatorUtil.isEmpty(keyCode)) {
            throw new ValidationException("请携带调阅凭证");
        }

        // A lookup that finds nothing is reported to the client as an expired credential. The
        // stored value is cast to String, so the token must be kept as JSON text.
        String result = (String) redisUtils.get(keyCode);
        logger.debug("获取到凭证【{}】对应的请求【{}】", keyCode, result);
        if (ValidatorUtil.isEmpty(result)) {
            throw new ValidationException("调阅凭证已过期，请重新申请");
        }

        JSONObject obj = null;

        // Any parse failure of the stored text becomes a ValidationException, so the client sees
        // the credential message rather than the parser's own exception.
        try {
            obj = JSON.parseObject(result);
        } catch(Exception e) {
            throw new ValidationException("调阅凭证异常");
        }

        if (ValidatorUtil.isEmpty(obj)) {
            throw new ValidationException("无效的调阅凭证，请重新申请");
        }

        // The tenant is set only after all the checks above pass, so a rejected credential leaves
        // the holder untouched. The returned object still carries requestNo for the handlers that
        // need it.
        AuthorizedUser user = new AuthorizedUser();
        user.setTenantId(obj.getLong("tenantId"));
        user.setTenantCode(obj.getString("tenantCode"));
        UserInfoHolder.put(user);

        return obj;
    }

    /**
     * 获取单据编码 api
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/baseBill/getBillCode/{key}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse getBillCode(@PathVariable String key, @Valid BaseRequest request) {
        // check runs inside the try so the finally clears the holder even when check throws
        // partway or the process fails. The key path variable goes to the process unchanged.
        try {
            check();
            return getBillCodeProcess.execute(key, request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取单据明细 api
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/baseBill/getBaseBillDetail", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse<BillDetailBean> getBaseBillDetail(GetBaseBillDetailRequest request) {
        try {
            JSONObject billInfo = check();
            // The bill code sent by the client is overwritten with the token's requestNo, so this
            // call only returns the bill the credential was issued for.
            request.setBillCode(billInfo.getString("requestNo"));
            return getBillDataImageDetailProcess.execute(request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取图片列表
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/image", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse<ImageSearchResultBean> getImageList(GetImageListRequest request) {
        try {
            JSONObject billInfo = check();
            if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
                request.setBillCode(billInfo.getString("requestNo"));
            }
            // The credential itself is passed on as the request's rid.
            request.setRid(servletRequest.getParameter("keyCode"));
            return getImageListProcess.execute(request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取图片张数
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/image/count", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse<Map<String, Long>> getImageCount(GetImageListRequest request) {
        try {
            JSONObject billInfo = check();
            // Counts are likewise taken only for the token's bill, whatever billCode the client
            // sent.
            request.setBillCode(billInfo.getString("requestNo"));
            return getImageCountProcess.execute(request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取图片流
     */
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin(value = "*")
    @RequestMapping(value = "/image/{imageId:[0-9]+}.{fileExt}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE, method = RequestMethod.GET)
    public Object getImageFile(@PathVariable("imageId") Long imageId, @PathVariable("fileExt") String fileExt, GetImageStreamRequest request) {
        try {
            check();
            // The mapping pattern accepts only a digit string for imageId. For example,
            // /image/42.jpg binds imageId 42 and fileExt jpg, and a non-numeric id does not match
            // this endpoint.
            return getImageStreamProcess.execute(imageId, request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取图片退回记录列表
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/imageReturn/getImageReturnList", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse<List<ImageReturnDTO>> getImageReturnList(GetImageReturnLogListRequest request) {
        try {
            JSONObject billInfo = check();
            // Return log entries are looked up by the token's bill code, not by one supplied in
            // the request.
            request.setBillCode(billInfo.getString("requestNo"));
            return getImageReturnLogListProcess.execute(request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取发票明细
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/ticket/getTicketDetail", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse<JSONObject> getTicketDetail(GetTicketDetailRequest request) {
        try {
            check();
            return getTicketDetailProcess.execute(request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取发票数据
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/ticket/getTicketData", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public CommonResponse<Map<String, Object>> getTicketData(GetTicketDataRequest request) {
        try {
            check();
            return getTicketDataProcess.execute(request);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取字典
     */
    @AuthorizedDefinition(authorization = false)
    @GetMapping(value = "/enums/options")
    @ResponseBody
    public Response getDicts(@RequestParam(required = false, value = "ids") String[] enumIds) {
        try {
            check();
            // enumIds is null when the optional ids parameter is absent, and it is passed to the
            // dictionary controller as is.
            return dictController.getDicts(enumIds);
        } finally {
            UserInfoHolder.clearContext();
        }

    }

    /**
     * 获取字段配置
     */
    @AuthorizedDefinition(authorization = false)
    @GetMapping(value = "/form-settings/{id}")
    @ResponseBody
    public Response pageBoSeetings(@PathVariable String id) throws NoSuchAttributeException {
        try {
            check();
            // Passes the injected request proxy, while pageBoSeetingsByCode passes the request
            // bound as a method argument. Both refer to the request currently being handled.
            return ultFormSettingController.pageBoSeetings(servletRequest, id);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 获取字段配置
     */
    @AuthorizedDefinition(authorization = false)
    @GetMapping(value = "/form-settings/codes/{code}")
    @ResponseBody
    public Response pageBoSeetingsByCode(HttpServletRequest request, @PathVariable String code) throws NoSuchAttributeException {
        try {
            check();
            return ultFormSettingController.pageBoSeetingsByCode(request, code);
        } finally {
            UserInfoHolder.clearContext();
        }
    }

    /**
     * 条件查询
     */
    @AuthorizedDefinition(authorization = false)
    @PostMapping(value = "/bos/{boId}/entities/query")
    @ResponseBody
    public ResponseEntity<Response<RowItem<Map<String, Object>>>> conditionQuery(@PathVariable String boId,
                                                                                 @RequestParam(required = false, value = "v") String version,
                                                                                 @RequestParam(required = false, value = "pageCode") String pageCode,
                                                                                 @RequestBody ConditionQueryRequest condition) {
        try {
            JSONObject billInfo = check();
            // 只查凭证租户的数据，按单据号查询时只查凭证对应的单据
            if (null == condition.getConditions()) {
                // A body with no conditions gets an empty Conditions, so the tenant filter below
                // still has somewhere to go.
                condition.setConditions(new Conditions());
            }
            // The field list is copied into a new ArrayList, so adding the tenant filter works
            // even when the body's list is null or fixed-size. The FieldCondition objects in the
            // copy are the same ones from the body and are changed in place.
            List<FieldCondition> fields = new ArrayList<>(Optional.ofNullable(condition.getConditions().getFields()).orElse(Collections.emptyList()));
            // Every bill_code condition, whatever its operator or values, is forced to equal the
            // token's requestNo. For example, bill_code like ["A"] with requestNo R1 becomes
            // bill_code eq ["R1"]. A query with no bill_code condition is limited by tenant only.
            fields.stream().filter(field -> "bill_code".equals(field.getCode())).forEach(field -> {
                field.setOperation(ConditionOp.eq);
                field.setValue(Collections.singletonList(billInfo.getString("requestNo")));
            });
            // The tenant filter is always appended, even if the client sent its own tenant_id
            // condition. With tenantId 5, the list ends with tenant_id eq ["5"].
            fields.add(new FieldCondition("tenant_id", ConditionOp.eq, Collections.singletonList(billInfo.getString("tenantId"))));
            // The list must be set back because the tenant filter was added to the copy, not to
            // the body's own list.
            condition.getConditions().setFields(fields);
            return entityController.conditionQuery(boId, version, pageCode, condition);
        } finally {
            UserInfoHolder.clearContext();
        }
    }


    /**
     * 查询单条实体
     */
    @AuthorizedDefinition(authorization = false)
    @GetMapping(value = "/bos/{boId}/entities/{id}")
    @ResponseBody
    public ResponseEntity<Response<Map<String, Object>>> singleQuery(@PathVariable String boId,
                                                                     @PathVariable String id,
                                                                     @RequestParam(required = false, value = "v") String version,
                                                                     @RequestParam(required = false, value = "pageCode") String pageCode) {
        try {
            JSONObject billInfo = check();
            // The entity is fetched first and checked afterwards, because its tenant and bill code
            // are only known from the returned row.
            ResponseEntity<Response<Map<String, Object>>> found = entityController.singleQuery(boId, id, version, pageCode);
            // A null body or null result leaves row null, which skips the checks below and returns
            // the found response unchanged.
            Map<String, Object> row = null == found.getBody() ? null : found.getBody().getResult();
            // 其他租户的数据、其他单据的数据按记录不存在处理
            if (null != row && (!billInfo.getString("tenantId").equals(String.valueOf(row.get("tenant_id")))
                    || (ValidatorUtil.isNotEmpty(row.get("bill_code")) && !billInfo.getString("requestNo").equals(String.valueOf(row.get("bill_code")))))) {
                // Reached when the row's tenant_id, compared as text, differs from the token's
                // tenantId, or when the row has a non-empty bill_code unlike requestNo. For
                // example, a tenant_id of 5 matches tenantId "5" because String.valueOf gives "5".
                // A row with no tenant_id becomes "null" and is rejected. The error is sent with
                // status 202.
                return new ResponseEntity<>(Response.Error("未查询到记录"), HttpStatus.ACCEPTED);
            }
            return found;
        } finally {
            // Clears the tenant on every path, including the early error return above.
            UserInfoHolder.clearContext();
        }
    }
}
