/*
 * Exposes three supplier endpoints: a lookup by tax or identifier number, a save of supplier
 * records, and an update of central-user data. Each method hands its request body to its own
 * process bean and returns that bean's CommonResponse unchanged. Only the save and update paths
 * seed the thread-local key and carry @LogApi.
 */
package com.calnelor.bigproject.openapi.controller.supplier;

import com.calnelor.bigproject.openapi.client.annotation.ApiV1ProjectOpenapi;
import com.calnelor.bigproject.openapi.client.api.SupplierApi;
import com.calnelor.bigproject.openapi.client.model.GetSupplierDataRequest;
import com.calnelor.bigproject.openapi.client.model.SaveSupplierDataRequest;
import com.calnelor.bigproject.openapi.client.model.UpdateCentralUserRequest;
import com.calnelor.bigproject.openapi.controller.supplier.process.GetSupplierDataProcess;
import com.calnelor.bigproject.openapi.controller.supplier.process.SaveSupplierDataProcess;
import com.calnelor.bigproject.openapi.controller.supplier.process.UpdateCentralUserProcess;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 供应商信息接收进项接口
 */
@ApiV1ProjectOpenapi
public class SupplierController implements SupplierApi {
    @Autowired
    SaveSupplierDataProcess saveSupplierDataProcess;
    @Autowired
    private  GetSupplierDataProcess getSupplierDataProcess;

    @Autowired
    private UpdateCentralUserProcess updateCentralUserProcess;
    @Override
    public CommonResponse getSupplierData(@RequestBody GetSupplierDataRequest request){
        // Unlike the other two endpoints, this lookup sets no thread-local key and has no @LogApi
        // annotation. The missing-number check and the response both come from
        // GetSupplierDataProcess.
        return getSupplierDataProcess.execute(request);
    }


    /**
     * 供应商信息接收进项接口
     */
    @LogApi(methodCode = "saveSupplierData", methodDescription = "供应商信息保存进项接口", systemType = SystemTypeEnum.PURCHASER_OPEN_API, isRetry = 0, sender = SenderEnum.JANUS, receiver = ReceiverEnum.PURCHASER)
    @Override
    public CommonResponse saveSupplierData(@RequestBody List<SaveSupplierDataRequest> request) {
        //设置MyThreadLocal默认主键
        MyThreadLocal.setObject(0l, "");
        // The save process only validates and queues the list. A success response here means the
        // records were accepted for later handling, not that they were stored.
        return saveSupplierDataProcess.execute(request);
    }

    /**
     * 中心用户信息接收进项接口
     */
    @LogApi(methodCode = "updateCentralUser", methodDescription = "更新中心用户信息进项接口", systemType = SystemTypeEnum.PURCHASER_OPEN_API, isRetry = 0, sender = SenderEnum.JANUS, receiver = ReceiverEnum.PURCHASER)
    @Override
    public CommonResponse updateCentralUser(@RequestBody UpdateCentralUserRequest request) {
        //设置MyThreadLocal默认主键
        MyThreadLocal.setObject(0l,"");
        // UpdateCentralUserProcess decides the outcome; this method only sets the thread-local key
        // first and relays the result.
        return updateCentralUserProcess.execute(request);
    }


}
