/*
 * Receives the bill-data calls declared by BillDataApi and forwards each one, with its arguments
 * unchanged, to one of five injected process beans. It returns whatever CommonResponse that bean
 * produces. The controller has no logic of its own, and its only state is those beans. Delete and
 * detail identify the record through the path variable named billDataId. List, save and update
 * carry everything in the request object.
 */
package com.calnelor.elephant.image.controller.billdata;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.BillDataApi;
import com.calnelor.elephant.image.client.model.BillDataDTO;
import com.calnelor.elephant.image.client.model.GetBillDataListRequest;
import com.calnelor.elephant.image.client.model.SaveBillDataRequest;
import com.calnelor.elephant.image.client.model.UpdateBillDataRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.billdata.process.DeleteBillDataProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetBillDataDetailProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetBillDataListProcess;
import com.calnelor.elephant.image.controller.billdata.process.SaveBillDataProcess;
import com.calnelor.elephant.image.controller.billdata.process.UpdateBillDataProcess;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class BillDataController extends BaseController implements BillDataApi {

    /**
     * One injected process bean per endpoint. Each endpoint below calls only its own bean's
     * execute method.
     */
    @Autowired
    private DeleteBillDataProcess deleteBillDataProcess;
    @Autowired
    private GetBillDataDetailProcess getBillDataDetailProcess;
    @Autowired
    private GetBillDataListProcess getBillDataListProcess;
    @Autowired
    private SaveBillDataProcess saveBillDataProcess;
    @Autowired
    private UpdateBillDataProcess updateBillDataProcess;

    @Override
    public CommonResponse<Boolean> deleteBillData(@PathVariable("billDataId") Long billDataId,
            @RequestBody BaseRequest request) {
        // Delete takes the id from the path and reads the BaseRequest from the JSON body.
        return deleteBillDataProcess.execute(billDataId, request);
    }

    @Override
    public CommonResponse<BillDataDTO> getBillDataDetail(@PathVariable("billDataId") Long billDataId,
            BaseRequest request) {
        return getBillDataDetailProcess.execute(billDataId, request);
    }

    /**
     * GetBillDataListRequest is also unannotated, so its filter fields come from request
     * parameters. The process passes the whole object to the DAO as query criteria.
     */
    @Override
    public CommonResponse<ListResult<BillDataDTO>> getBillDataList(GetBillDataListRequest request) {
        return getBillDataListProcess.execute(request);
    }

    @Override
    public CommonResponse<List<Long>> saveBillData(@RequestBody SaveBillDataRequest request) {
        // The response carries one generated key per submitted entity, in submission order. An
        // item whose key was not set shows up as null.
        return saveBillDataProcess.execute(request);
    }

    @Override
    public CommonResponse<Boolean> updateBillData(@RequestBody UpdateBillDataRequest request) {
        // The Boolean payload is true on both full and partial success. The outcome is told apart
        // by the response message and its ok or failed state.
        return updateBillDataProcess.execute(request);
    }
}
