/*
 * Looks up one supplier and returns it as a JSON object. check demands at least one of tax number
 * and identifier number. process prefers the identifier number when both are present and copies
 * six supplier fields into the result. It then adds a centralUser array built from central-user
 * records that share the supplier's identifier number. A supplier that is not found still yields a
 * success response, with an empty object.
 */
package com.calnelor.bigproject.openapi.controller.supplier.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.centraluser.CentralUserService;
import com.calnelor.bigproject.in.core.domain.supplier.SupplierService;
import com.calnelor.bigproject.in.core.repository.model.CentralUserEntity;
import com.calnelor.bigproject.in.core.repository.model.SupplierEntity;
import com.calnelor.bigproject.openapi.client.model.GetSupplierDataRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.List;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 供应商信息获取
 */
@Service
public class GetSupplierDataProcess extends AbstractApiProcess<GetSupplierDataRequest,JSONObject>{
    private Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private SupplierService supplierService;
    @Autowired
    private CentralUserService centralUserService;
    @Override
    protected void check(GetSupplierDataRequest request) throws ValidationException {
        super.check(request);
        // Rejection needs both numbers to be empty; either one alone passes, for example a tax
        // number with a blank identifier number.
        if(ValidatorUtil.isEmpty(request.getTaxNo()) && ValidatorUtil.isEmpty(request.getIdentifierNo())){
            throw new ValidationException("请求参数不能为空");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetSupplierDataRequest request) throws RuntimeException {
        try{
            JSONObject jsonObject = new JSONObject();
            SupplierEntity supplierEntity = null;
            // The identifier number wins when both are given, so a tax number sent alongside it is
            // ignored, even if it would match a different supplier.
            if(ValidatorUtil.isNotEmpty(request.getIdentifierNo())){
                supplierEntity = supplierService.selectSupplierByIdentifierNo(request.getIdentifierNo());
            }else {
                supplierEntity = supplierService.selectSupplierByTaxNo(request.getTaxNo());
            }
            if(null != supplierEntity){
                jsonObject.put("taxNo",supplierEntity.getTaxNo());
                jsonObject.put("enterpriseName",supplierEntity.getEnterpriseName());
                jsonObject.put("identifierNo",supplierEntity.getIdentifierNo());
                jsonObject.put("cooperateFlag",supplierEntity.getCooperateFlag());
                jsonObject.put("supplierTelephone",supplierEntity.getSupplierTelephone());
                jsonObject.put("supplierAddress",supplierEntity.getSupplierAddress());
                // Central users are matched by the stored supplier's identifier number, so a
                // lookup made by tax number still finds them.
                List<CentralUserEntity> centralUserList = centralUserService.selectByIdentifierNo(supplierEntity.getIdentifierNo());
                // When no central users exist, the centralUser key is left out entirely rather
                // than holding an empty array.
                if(ValidatorUtil.isNotEmpty(centralUserList)){
                    JSONArray jsonArray = new JSONArray();
                    for (CentralUserEntity centralUser : centralUserList) {
                        JSONObject centralUserObj = new JSONObject();
                        centralUserObj.put("companyNo",centralUser.getCompanyNo());
                        centralUserObj.put("companyTaxNo",centralUser.getCompanyTaxNo());
                        centralUserObj.put("companyName",centralUser.getCompanyName());
                        jsonArray.add(centralUserObj);
                    }
                    jsonObject.put("centralUser",jsonArray);
                }
            }
            return CommonResponse.ok("查询成功",jsonObject);
        }catch (Exception e){
            logger.error("获取供应商信息异常: {}",e.getStackTrace());
            // The caller gets a fixed failure message; the exception detail goes only to the log.
            return CommonResponse.failed("查询失败");
        }
    }
}
