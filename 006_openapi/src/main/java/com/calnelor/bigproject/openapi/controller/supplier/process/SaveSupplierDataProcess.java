/*
 * Accepts supplier records for saving. check requires every record to carry a supplier part with
 * an identifier number. process then sends the whole list to the in.saveSupplierQuery queue, so
 * storing happens elsewhere. OneStopEntry separately builds a registration message for the
 * integration platform from one supplier's name and tax number. It posts that message over HTTP
 * using endpoint, credential, action and tenant settings read from configuration, and only logs
 * the outcome.
 */
package com.calnelor.bigproject.openapi.controller.supplier.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.apollo.client.http.HttpClientFactory;
import com.calnelor.bigproject.in.core.domain.banks.BanksService;
import com.calnelor.bigproject.in.core.domain.centraluser.CentralUserService;
import com.calnelor.bigproject.in.core.domain.supplier.SupplierService;
import com.calnelor.bigproject.openapi.client.model.SaveSupplierDataRequest;
import com.calnelor.bigproject.openapi.entity.OneStopEntryEntity;
import com.calnelor.bigproject.openapi.expand.ObtainPurchaserTools;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 供应商信息保存
 */
@Service
public class SaveSupplierDataProcess  extends AbstractApiProcess<List<SaveSupplierDataRequest>,Boolean> {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SupplierService supplierService;

    @Autowired
    private BanksService banksService;

    @Autowired
    private CentralUserService centralUserService;

    @Autowired
    private EntityService entityService;

    /**
     * These settings default to empty when the property is absent. groupFlag, postUrl,
     * authentication and action are used only by the HTTP call in OneStopEntry, where groupFlag
     * becomes the tenant-id header.
     */
    @Value("${xforce.janus.groupFlag:}")
    private String groupFlag;
    @Value("${xforce.janus.postUrl:}")
    private String postUrl;
    @Value("${xforce.janus.port:}")
    private Integer port;
    @Value("${xforce.janus.authentication:}")
    private String authentication;
    @Value("${xforce.janus.supplier-action:}")
    private String action;

    @Autowired
    private ObtainPurchaserTools obtainPurchaserTools;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(List<SaveSupplierDataRequest> request) throws ValidationException {
        super.check(request);
        // Validation stops at the first bad record, so one missing supplier or identifier number
        // rejects the whole list. An empty list passes this loop without error.
        for (SaveSupplierDataRequest saveSupplierDataRequest : request){
            if(ValidatorUtil.isEmpty(saveSupplierDataRequest.getSupplier())){
                throw new ValidationException("供应商主信息入参【supplier】不能为空");
            }
            // This runs after the supplier empty test, so getSupplier() is present by this point.
            if(ValidatorUtil.isEmpty(saveSupplierDataRequest.getSupplier().getIdentifierNo())){
                throw new ValidationException("供应商编号【identifierNo】不能为空");
            }
        }
    }

    @Override
    protected CommonResponse<Boolean> process(List<SaveSupplierDataRequest> requestList) throws RuntimeException {
        try {
            //将供应商信息发送到队列
            rabbitmqUtils.sendByDirectExchange("in.saveSupplierQuery", requestList);
            return CommonResponse.ok("供应商信息接收成功");
        }catch (Exception e){
            logger.error("供应商信息接收异常: {}",e.getStackTrace());
            return CommonResponse.failed("供应商信息接收异常");
        }
    }

    /**
     * 集成平台接口请求
     */
    public String OneStopEntry(SaveSupplierDataRequest request){
        OneStopEntryEntity oneStopEntryEntity = new OneStopEntryEntity();
        // A random UUID with its hyphens stripped gives a 32-character hex message id that differs
        // on each call.
        oneStopEntryEntity.setMsgId(UUID.randomUUID().toString().replace("-",""));
        // Enterprise name and tax number are reused across company, user and tenant. The tax
        // number serves as the company tax number, the user account and the tenant code.
        OneStopEntryEntity.CompanyBean company = new OneStopEntryEntity.CompanyBean();
        company.setCompanyName(request.getSupplier().getEnterpriseName());
        company.setTaxNum(request.getSupplier().getTaxNo());
        company.setTaxpayerQualificationType("1");
        oneStopEntryEntity.setCompany(company);
        OneStopEntryEntity.CoopBean coop = new OneStopEntryEntity.CoopBean();
        coop.setPurchaserTenantCode("wilmar");
        oneStopEntryEntity.setCoop(coop);
        OneStopEntryEntity.UserBean userBean = new OneStopEntryEntity.UserBean();
        List roleCodes = new ArrayList();
        roleCodes.add("ATR001");
        userBean.setUserRoleCodeList(roleCodes);
        userBean.setUserName(request.getSupplier().getEnterpriseName());
        userBean.setUserAccount(request.getSupplier().getTaxNo());
        oneStopEntryEntity.setUser(userBean);
        OneStopEntryEntity.TenantBean tenantBean = new OneStopEntryEntity.TenantBean();
        tenantBean.setTenantLoginType("1");
        tenantBean.setTenantName(request.getSupplier().getEnterpriseName());
        tenantBean.setTenantCode(request.getSupplier().getTaxNo());
        oneStopEntryEntity.setTenant(tenantBean);
        String oneStopEntryJson = JSON.toJSONString(oneStopEntryEntity, new SerializerFeature[] {
                //空字符串字段输出为""
                SerializerFeature.WriteNullStringAsEmpty});

        //注意集成平台的账户密码
        HttpClientFactory httpClientFactory  = HttpClientFactory.getHttpClientFactory(postUrl,authentication);
        // The authentication value goes both to the client factory and into the Authentication
        // header. action is sent both as a header and as the path argument of post.
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json;charset=UTF-8");
        headerMap.put("rpcType", "http");
        headerMap.put("Authentication", authentication);
        headerMap.put("action", action);
        headerMap.put("Accept-Encoding", "deflate");
        headerMap.put("tenant-id", groupFlag);
        try {
            String resp = httpClientFactory.post(action, headerMap, oneStopEntryJson, "");
            // The code is read through String.valueOf, so a numeric 1 and a string "1" both count
            // as success. A missing code becomes "null" and is logged as a failure.
            Map respMap = JSON.parseObject(resp, Map.class);
            String code = String.valueOf(respMap.get("code"));
            if ("1".equals(code)) {
                logger.info("供应商信息上传平台成功json {}",resp);
            }else {
                logger.info("供应商信息上传平台失败json {}",resp);
            }
        } catch (IOException e) {
            // Only IOException is caught here, and it is logged at info level. A reply that is not
            // valid JSON makes parseObject throw, and that exception leaves the method.
            logger.info("上传集成平台异常  {}",e.getMessage());
        }
        // The method returns null on every path; success or failure shows only in the log.
        return null;
    }


}
