/*
 * Exposes the bill-data HTTP endpoints of the image module, most of which hand their request to
 * one process object and return that object's CommonResponse unchanged. Endpoints marked @Override
 * take their paths and verbs from BaseBillApi, while getBillImageDetail, getOrSaveBill, rePushBill
 * and reTransformBills declare their own mappings here. Processes are reached in two ways: some
 * through the inherited process(Class) lookup, the rest through the injected fields below. No
 * state is kept between calls apart from those injected beans.
 */
package com.calnelor.elephant.image.controller.billdata;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.BaseBillApi;
import com.calnelor.elephant.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.client.model.BatchDownloadImageRequest;
import com.calnelor.elephant.image.client.model.BillDetailBean;
import com.calnelor.elephant.image.client.model.BillSummaryCount;
import com.calnelor.elephant.image.client.model.DownloadImageRequest;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.image.client.model.GetListResourceCodeRequest;
import com.calnelor.elephant.image.client.model.GetOrSaveBillRequest;
import com.calnelor.elephant.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.client.model.HookTicketRequest;
import com.calnelor.elephant.image.client.model.ReCheckBillRequest;
import com.calnelor.elephant.image.client.model.RePushBillRequest;
import com.calnelor.elephant.image.client.model.ReTransformBillsRequest;
import com.calnelor.elephant.image.client.model.SplitBillRequest;
import com.calnelor.elephant.image.client.model.UpdateVerifyStatusRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.billdata.process.BatchDownloadImageProcess;
import com.calnelor.elephant.image.controller.billdata.process.DownloadBillImageProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetBillCodeProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetBillCountInfoProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetBillImageDetailProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetBillTypeListProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetDetailResourceCodeProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetListResourceCodeProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetOrSaveBillProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetOrgExtensionsProcess;
import com.calnelor.elephant.image.controller.billdata.process.GetTicketListProcess;
import com.calnelor.elephant.image.controller.billdata.process.HangBillDataProcess;
import com.calnelor.elephant.image.controller.billdata.process.OperationDeleteBillProcess;
import com.calnelor.elephant.image.controller.billdata.process.PendingBackBaseBillProcess;
import com.calnelor.elephant.image.controller.billdata.process.ReCheckBillProcess;
import com.calnelor.elephant.image.controller.billdata.process.RePushBillProcess;
import com.calnelor.elephant.image.controller.billdata.process.ReTransformBillsProcess;
import com.calnelor.elephant.image.controller.billdata.process.SplitBillProcess;
import com.calnelor.elephant.image.controller.billdata.process.UpdateBillVerifyStatusProcess;
import com.calnelor.elephant.image.controller.billdata.process.billdetail.GetBillDataImageDetailProcess;
import com.calnelor.elephant.image.controller.billdata.process.commit.BillDataCommitProcess;
import com.calnelor.elephant.image.controller.billdata.process.countinfo.DefaultGetBillCountInfoProcess;
import com.calnelor.elephant.image.controller.billdata.process.delete.DefaultDeleteBillDataProcess;
import com.calnelor.elephant.image.controller.billdata.process.hookTicket.DefaultHookTicketProcess;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@ApiV1Image
public class BaseBillController extends BaseController implements BaseBillApi {

    /**
     * Injected process beans; endpoints that do not resolve their process through process(Class)
     * call execute on one of these directly.
     */
    @Autowired
    private GetBillDataImageDetailProcess getBillDataImageDetailProcess;
    @Autowired
    private GetBillCountInfoProcess getBillCountInfoProcess;
    @Autowired
    private HangBillDataProcess hangBillDataProcess;
    @Autowired
    private UpdateBillVerifyStatusProcess updateBillVerifyStatusProcess;
    @Autowired
    private GetBillImageDetailProcess getBillImageDetailProcess;
    @Autowired
    private GetBillCodeProcess getBillCodeProcess;
    @Autowired
    private GetDetailResourceCodeProcess getDetailResourceCodeProcess;
    @Autowired
    private GetListResourceCodeProcess getListResourceCodeProcess;
    @Autowired
    private GetTicketListProcess getTicketListProcess;
    @Autowired
    private GetOrgExtensionsProcess getOrgExtensionsProcess;
    @Autowired
    private SplitBillProcess splitBillProcess;
    @Autowired
    private GetBillTypeListProcess getBillTypeListProcess;
    @Autowired
    private PendingBackBaseBillProcess pendingBackBaseBillProcess;
    @Autowired
    private BatchDownloadImageProcess batchDownloadImageProcess;
    @Autowired
    private DownloadBillImageProcess downloadBillImageProcess;
    @Autowired
    private ReCheckBillProcess reCheckBillProcess;
    @Autowired
    private GetOrSaveBillProcess getOrSaveBillProcess;
    @Autowired
    private RePushBillProcess rePushBillProcess;
    @Autowired
    private OperationDeleteBillProcess operationDeleteBillProcess;
    @Autowired
    private ReTransformBillsProcess reTransformBillsProcess;



    /**
     * Resolves GetBillDataImageDetailProcess by class through the inherited helper and runs it on
     * the request, returning the BillDetailBean that process builds.
     */
    @Override
    public CommonResponse<BillDetailBean> getBaseBillDetail(GetBaseBillDetailRequest request){
        // 根据ID展示整票数据详情图片
        return this.process(GetBillDataImageDetailProcess.class).execute(request);
    }

    /**
     * Commit runs BillDataCommitProcess, resolved by class at call time, and passes its JSONObject
     * payload back as is.
     */
    @Override
    @RedisLockMD5
	public CommonResponse<JSONObject> commit(@RequestBody BaseBillCommitRequest request) {
		return this.process(BillDataCommitProcess.class).execute(request);
	}

    /**
     * The raw CommonResponse return type leaves the payload type entirely to
     * DefaultDeleteBillDataProcess.
     */
    @Override
    @RedisLockMD5
    public CommonResponse delete(@RequestBody BaseBillDeleteRequest request) {
        return this.process(DefaultDeleteBillDataProcess.class).execute(request);
	}


    /**
     * The summary counts come from DefaultGetBillCountInfoProcess, resolved by class on each call.
     */
    @Override
    public CommonResponse<BillSummaryCount> getCountInfo(GetCountInfoRequest request) {
        return this.process(DefaultGetBillCountInfoProcess.class).execute(request);
    }


    /**
     * Goes through the injected hang process and passes its Integer payload back unchanged.
     */
    @Override
    @RedisLockMD5
    public CommonResponse<Integer> hangBill(@RequestBody HangBillRequest request) {
        return hangBillDataProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse hookTicket(@RequestBody HookTicketRequest request) {
        return this.process(DefaultHookTicketProcess.class).execute(request);
    }

    /**
     * Accepts a plain BaseRequest with no endpoint-specific fields and hands it straight to the
     * org extensions process.
     */
    @Override
    public CommonResponse orgExtensions(BaseRequest request) {
        return getOrgExtensionsProcess.execute(request);
    }
    @Override
    @RedisLockMD5
    public CommonResponse updateVerifyStatus(@RequestBody UpdateVerifyStatusRequest request) {
        return updateBillVerifyStatusProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse pendingBackBaseBill(@RequestBody BackBaseBillRequest request) {
        return pendingBackBaseBillProcess.execute(request);
    }

    /**
     * Returns raw HTML as a String rather than a CommonResponse, and is marked authorization =
     * false. The keyCode in the path is the only input used to find the image address; the servlet
     * request and response parameters are not read.
     */
    @RequestMapping(method = RequestMethod.GET,value = "/baseBill/getBillImageDetail/{keyCode}")
    @AuthorizedDefinition(authorization = false)
    public String getBillImageDetail(@PathVariable String keyCode, HttpServletRequest req, HttpServletResponse resp){
        // 根据keyCode取影像地址，拉取页面内容并将相对路径 ./ 改为 /
        String url = getBillImageDetailProcess.process(keyCode);
        // A blank address stops here with ElephantException, so no outbound request is made for a
        // keyCode that yields no address.
        if(StringHelp.safeIsEmpty(url)){
            throw new ElephantException("影像地址无效.");
        }
        String html = HttpUtils.doGet(url);
        // replaceAll takes a regular expression, and [.] matches a literal dot. "./css/a.css" thus
        // becomes "/css/a.css", and "../img" becomes "./img" because only the second dot and its
        // slash match.
        return html.replaceAll("[.]/","/");
    }

    /**
     * The keyCode from the path travels beside the validated base request as a separate argument
     * to execute.
     */
    @Override
    public CommonResponse getBillCode(@PathVariable String keyCode, @Valid BaseRequest request) {
        return getBillCodeProcess.execute(keyCode,request);
    }


    @Override
    public CommonResponse getBillTypeList(GetBillTypeListRequest request) {
        return getBillTypeListProcess.execute(request);
    }

    @Override
    public CommonResponse getDetailResourceCode(@Valid GetDetailResourceCodeRequest request) {
        return getDetailResourceCodeProcess.execute(request);
    }

    @Override
    public CommonResponse getListResourceCode(@Valid GetListResourceCodeRequest request) {
        return getListResourceCodeProcess.execute(request);
    }

    @Override
    public CommonResponse getTicketList(@Valid GetTicketListRequest request) {
        return getTicketListProcess.execute(request);
    }



    /**
     * Splitting goes through the injected split process; like the other state-changing endpoints
     * here it carries RedisLockMD5.
     */
    @Override
    @RedisLockMD5
    public CommonResponse split(@RequestBody SplitBillRequest request) {
        return splitBillProcess.execute(request);
    }

	/**
	 * The batch variant takes a BatchDownloadImageRequest and carries RedisLockMD5, while
	 * downloadImage below takes a single DownloadImageRequest without it.
	 */
	@Override
    @RedisLockMD5
	public CommonResponse downloadImageByBillNo(@RequestBody BatchDownloadImageRequest request) {
		return batchDownloadImageProcess.execute(request);
	}

	@Override
	public CommonResponse downloadImage(@RequestBody DownloadImageRequest request) {
		return downloadBillImageProcess.execute(request);
	}

	@Override
	public CommonResponse reCheckBill(@RequestBody ReCheckBillRequest request) {
		return reCheckBillProcess.execute(request);
	}

    /**
     * Has its own POST mapping and Swagger label, and the Map payload is built entirely by the
     * process.
     */
    @ApiOperation(value = "查询或创建单据")
    @PostMapping("/baseBill/getOrSaveBill")
    public CommonResponse<Map<String,Object>> getOrSaveBill(@RequestBody GetOrSaveBillRequest request) {
        return getOrSaveBillProcess.execute(request);
    }

    /**
     * Self-mapped like getOrSaveBill; the Boolean payload is whatever rePushBillProcess reports.
     */
    @ApiOperation(value = "重新下发单据")
    @PostMapping("/baseBill/rePushBill")
    public CommonResponse<Boolean> rePushBill(@RequestBody RePushBillRequest request){
        return rePushBillProcess.execute(request);
    }

    /**
     * Takes the same BaseBillDeleteRequest as delete but runs OperationDeleteBillProcess, so the
     * two delete endpoints differ only through their processes.
     */
    @Override
    @RedisLockMD5
    public CommonResponse operationDelete(@RequestBody BaseBillDeleteRequest request){
        return operationDeleteBillProcess.execute(request);
    }

    /**
     * Unlike getOrSaveBill and rePushBill, this self-mapped endpoint also carries RedisLockMD5,
     * and its Boolean result comes from the re-transform process.
     */
    @RedisLockMD5
    @ApiOperation(value = "失败文件重新发起转换")
    @PostMapping("/baseBill/reTransformBills")
    public CommonResponse<Boolean> reTransformBills(@RequestBody ReTransformBillsRequest request){
        return reTransformBillsProcess.execute(request);
    }
}
