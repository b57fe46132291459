/*
 * Retries one logged API call chosen by log id. Calls logged by the image system itself are re-run
 * locally through LogService.retryInterfaces. Calls of other systems are posted as JSON to that
 * system's /common/retryLogApi endpoint, whose base URL comes from the logApi.retryUrl map, and
 * the remote reply becomes the result. In every branch the finally block records an API_RETRY bill
 * operation log for the current user once the log entity has been loaded.
 */
package com.calnelor.elephant.wilmar.image.controller.logapi.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.PaasTokenUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.RetryLogApiRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillOperationLogService;
import com.calnelor.elephant.wilmar.image.core.domain.log.LogService;
import com.calnelor.elephant.wilmar.image.core.enums.BillOperationTypeEnum;
import com.calnelor.elephant.wilmar.image.core.repository.dao.LogApiDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillOperationLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogApiEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LogApiRetryProcess extends AbstractProcess<RetryLogApiRequest, Boolean> {

    @Autowired
    private LogApiDao logApiDao;

    @Autowired
    private LogService logService;

    @Autowired
    private PaasTokenUtils paasTokenUtils;

    /**
     * Map parsed from the logApi.retryUrl property, keyed by system type code as a string; for
     * example, type 2 is looked up under "2".
     */
    @Value("#{${logApi.retryUrl:}}")
    private Map<String, String> retryUrlMap;

    @Resource
    private HttpServletRequest servletRequest;

    @Autowired
    private BillOperationLogService billOperationLogService;

    @Override
    protected CommonResponse<Boolean> process(RetryLogApiRequest request) throws RuntimeException {
        LogApiEntity logApiEntity = null;
        try {
            // If no row is found, the entity stays null and the next line throws; the catch turns
            // that into the failure response, and addOperateLogRecord then writes nothing.
            logApiEntity = logApiDao.selectByPrimaryKey(request.getLogId());
            // Clears the previous outcome so that neither the local retry nor the JSON body sent
            // elsewhere carries the old result or exception detail.
            logApiEntity.setResult(null);
            logApiEntity.setExceptionDetail(null);
            if (SystemTypeEnum.IMAGE.getCode().equals(logApiEntity.getSystemType())) {
                if (!logService.retryInterfaces(Arrays.asList(logApiEntity))) {
                    return CommonResponse.failed("重试失败!");
                }
                return CommonResponse.ok("重试成功!");
            } else {
                // When no URL is configured for this system type, nothing is sent, and control
                // falls through to the failure response after the finally block.
                String retryUrl = retryUrlMap.get(String.valueOf(logApiEntity.getSystemType()));
                if (ValidatorUtil.isNotEmpty(retryUrl)) {
                    String url = retryUrl + "/common/retryLogApi";
                    // Parameters supplied by the caller replace the logged ones only when they are
                    // non-empty; otherwise the original params are resent.
                    if (ValidatorUtil.isNotEmpty(request.getRequestParams())) {
                        logApiEntity.setParams(request.getRequestParams());
                    }
                    String body = JSON.toJSONString(logApiEntity);
                    paasTokenUtils.getLoginToken();
                    Map<String,String> headers = new HashMap<>();
                    headers.put("Content-Type","application/json");
                    // Forwards the incoming request's Cookie header, so the remote endpoint
                    // receives this caller's cookies.
                    headers.put("Cookie",servletRequest.getHeader("Cookie"));
                    String responseStr = HttpUtils.doJsonPost(url, headers, body);
                    return JSON.parseObject(responseStr, CommonResponse.class);
                }
            }
        } catch (Exception e) {
            logger.error("重试失败", e);
        } finally {
            addOperateLogRecord(logApiEntity);
        }
        return CommonResponse.failed("重试失败!");
    }

    /**
     * Throws ValidationException when no user is bound; because this runs in finally, that
     * exception replaces any response process had already chosen.
     */
    public void addOperateLogRecord(LogApiEntity logApiEntity) {

        // 获取当前登录人
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        if (logApiEntity == null) {
            return;
        }
        // 记录单据操作日志
        BillOperationLogEntity billOperationLogEntity = new BillOperationLogEntity();
        String billCode = logApiEntity.getBillCode();
        // The bill code falls back in order: the entity's bill code, then its number, then its
        // invoice code. For example, an empty bill code with number "N1" records "N1".
        if (ValidatorUtil.isEmpty(billCode)) {
            billCode = logApiEntity.getNumber();
        }
        if (ValidatorUtil.isEmpty(billCode)) {
            billCode = logApiEntity.getInvoiceCode();
        }
        billOperationLogEntity.setBillCode(billCode);
        billOperationLogEntity.setOperationType(BillOperationTypeEnum.API_RETRY.getCode());
        billOperationLogEntity.setPushSystem(null);
        billOperationLogEntity.setOperationUserId(authorizedUser.getId());
        billOperationLogEntity.setOperationUserName(authorizedUser.getUsername());
        billOperationLogEntity.setOperationTime(new Date());
        billOperationLogEntity.setRemark(BillOperationTypeEnum.API_RETRY.getName());
        billOperationLogService.insertBillOperationLog(billOperationLogEntity);
    }

}
