/*
 * Exposes the bill-data endpoints of the image service. It hands each incoming request to one
 * process bean and returns that bean's CommonResponse unchanged. Apart from getBillImageDetail,
 * every public method overrides a BaseBillApi method. The controller keeps no state of its own:
 * the injected process beans are its only fields. Two endpoints, commit and hookTicket, get their
 * process through BaseController's process helper instead of a field. getBillImageDetail is the
 * only method that does work itself, fetching and rewriting an HTML page.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.BaseBillApi;
import com.calnelor.elephant.wilmar.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.BackBillDeleteRequest;
import com.calnelor.elephant.wilmar.image.client.model.BackBillGenerateCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.wilmar.image.client.model.BatchDownloadCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.BatchReUploadRequest;
import com.calnelor.elephant.wilmar.image.client.model.BillDetailBean;
import com.calnelor.elephant.wilmar.image.client.model.BillSummaryCount;
import com.calnelor.elephant.wilmar.image.client.model.DeleteOtherBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.wilmar.image.client.model.HandleBackBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.HangBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.HookTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.PrePaymentCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReGenerateCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReUploadRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReplaceScanUserRequest;
import com.calnelor.elephant.wilmar.image.client.model.SplitBillRequest;
import com.calnelor.elephant.wilmar.image.client.model.UpdateVerifyStatusRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.BackBillDataProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.BackBillDeleteProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.BackBillGenerateCoverProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.BatchDownloadCoverProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.BatchReuploadProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.DeleteBillDataProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.DeleteOtherBillDataProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetBackBillOpLogProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetBillCodeProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetBillCountInfoProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetBillDataImageDetailProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetBillImageDetailProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetBillTypeListProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetDetailResourceCodeProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetOrgExtensionsProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetTicketListProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GroupUserProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.HandleBackBillProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.HangBillDataProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.HookTicketProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.PrePaymentCommitProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.PrePaymentDeleteProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.ReGenerateCoverProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.ReUploadProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.RecheckBillTicketProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.ReplaceScanUserProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.ResetLevelProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.SplitBillProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.UpdateBillVerifyStatusProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.commit.BillDataCommitProcess;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.hookTicket.DefaultHookTicketProcess;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@ApiV1Image
public class BaseBillController extends BaseController implements BaseBillApi {

    @Autowired
    private DeleteBillDataProcess deleteBillDataProcess;
    
    @Autowired
    private GetBillDataImageDetailProcess getBillDataImageDetailProcess;

    @Autowired
    private GetBillCountInfoProcess getBillCountInfoProcess;

    @Autowired
    private BackBillDataProcess backBillDataProcess;

    @Autowired
    private HookTicketProcess hookTicketProcess;

    @Autowired
    private HangBillDataProcess hangBillDataProcess;

    @Autowired
    private UpdateBillVerifyStatusProcess updateBillVerifyStatusProcess;

    @Autowired
    private GetBillImageDetailProcess getBillImageDetailProcess;

    @Autowired
    private GetBillCodeProcess getBillCodeProcess;

    @Autowired
    private PrePaymentCommitProcess prePaymentCommitProcess;

    @Autowired
    private PrePaymentDeleteProcess prePaymentDeleteProcess;

    @Autowired
    private GetDetailResourceCodeProcess getDetailResourceCodeProcess;

    @Autowired
    private HandleBackBillProcess handleBackBillProcess;

    @Autowired
    private GetTicketListProcess getTicketListProcess;

    /**
     * The field name drops the "Back" of its type. It serves backBillDelete, not delete, which
     * uses deleteBillDataProcess.
     */
    @Autowired
    private BackBillDeleteProcess billDeleteProcess;
    
    @Autowired
    private GetOrgExtensionsProcess getOrgExtensionsProcess;
    
    @Autowired
    private ReplaceScanUserProcess replaceScanUserProcess;
    
    @Autowired
    private GroupUserProcess groupUserProcess;

    @Autowired
    private SplitBillProcess splitBillProcess;

    @Autowired
    private GetBillTypeListProcess getBillTypeListProcess;
    
    @Autowired
    private GetBackBillOpLogProcess getBackBillOpLogProcess;

    @Autowired
    private ReUploadProcess reUploadProcess;

    /**
     * The field shares its name with its type, so inside this class the simple name
     * ReGenerateCoverProcess means this injected instance wherever an expression takes a variable.
     */
    @Autowired
    private ReGenerateCoverProcess ReGenerateCoverProcess;

    @Autowired
    private BackBillGenerateCoverProcess backBillGenerateCoverProcess;

    @Autowired
    private RecheckBillTicketProcess recheckBillTicketProcess;

    @Autowired
    private DeleteOtherBillDataProcess deleteOtherBillDataProcess;

    @Autowired
    private BatchReuploadProcess batchReuploadProcess;

    @Autowired
    private BatchDownloadCoverProcess batchDownloadCoverProcess;

    @Autowired
    private ResetLevelProcess resetLevelProcess;

    @Override
    public CommonResponse<BillDetailBean> getBaseBillDetail(GetBaseBillDetailRequest request) {
        return getBillDataImageDetailProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<JSONObject> commit(@RequestBody BaseBillCommitRequest request) {
        // The commit process is not an injected field. It is looked up by class through
        // BaseController's process helper on each call.
        return process(BillDataCommitProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse delete(@RequestBody BaseBillDeleteRequest request) {
        return deleteBillDataProcess.execute(request);
    }

    @Override
    public CommonResponse<BillSummaryCount> getCountInfo(GetCountInfoRequest request) {
        return getBillCountInfoProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<Integer> hangBill(@RequestBody HangBillRequest request) {
        return hangBillDataProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse hookTicket(@RequestBody HookTicketRequest request) {
        // Resolves DefaultHookTicketProcess the same way as commit, through process(...), rather
        // than through the hookTicketProcess field declared above.
        return process(DefaultHookTicketProcess.class).execute(request);
    }

    @Override
    public CommonResponse orgExtensions(BaseRequest request){
    	// Takes only the plain BaseRequest, with no @Valid here, and passes it straight to the
    	// process.
    	return getOrgExtensionsProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse backBaseBill(@RequestBody BackBaseBillRequest request) {
        return backBillDataProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse updateVerifyStatus(@RequestBody UpdateVerifyStatusRequest request) {
        return updateBillVerifyStatusProcess.execute(request);
    }

    /**
     * The only endpoint mapped in this class itself: a GET on
     * /baseBill/getBillImageDetail/{keyCode}, declared with authorization = false. It returns raw
     * HTML as a String instead of a CommonResponse.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/baseBill/getBillImageDetail/{keyCode}")
    @AuthorizedDefinition(authorization = false)
    public String getBillImageDetail(@PathVariable String keyCode,
                                     HttpServletRequest req, HttpServletResponse resp) {
        // The process turns the key code into the address of an image page. When
        // StringHelp.safeIsEmpty reports that address as empty, an ElephantException with the
        // message below ends the request before any outbound call is made.
        String url = getBillImageDetailProcess.process(keyCode);
        if(StringHelp.safeIsEmpty(url)){
            throw new ElephantException("影像地址无效.");
        }

        // The page is fetched with HttpUtils.doGet and the call is not wrapped in a try, so any
        // exception it raises reaches the caller unchanged.
        String html = HttpUtils.doGet(url);
        // Every "./" in the page becomes "/", turning relative links into root-relative ones; the
        // character class makes the dot literal. For example "./css/a.css" becomes "/css/a.css",
        // while "../img/b.png" matches only at its second dot and becomes "./img/b.png".
        return  html.replaceAll("[.]/","/");
    }

    @Override
    public CommonResponse getBillCode(@PathVariable String keyCode,
                                      @Valid BaseRequest request) {
        // The key code from the path and the validated base request go to the process as two
        // separate arguments. @Valid asks Spring to validate the bound request before this body
        // runs.
        return getBillCodeProcess.execute(keyCode, request);
    }

    @Override
    public CommonResponse getBillTypeList(GetBillTypeListRequest request) {
        return getBillTypeListProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse prePaymentCommit(@RequestBody PrePaymentCommitRequest request) {
        return prePaymentCommitProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse prePaymentDelete(@RequestBody BaseBillDeleteRequest request) {
        // Reuses BaseBillDeleteRequest, the same type that delete takes, but routes it to the
        // prepayment delete process.
        return prePaymentDeleteProcess.execute(request);
    }

    @Override
    public CommonResponse reCheck(@PathVariable String billCode,
                                  @RequestBody BaseRequest request) {
        // The bill code from the path travels beside the request body. This call carries no
        // @RedisLockMD5, unlike reUpload below.
        return recheckBillTicketProcess.execute(billCode, request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse reUpload(@RequestBody ReUploadRequest request) {
        return reUploadProcess.execute(request);
    }

    @Override
    public CommonResponse getDetailResourceCode(@Valid GetDetailResourceCodeRequest request) {
        // Bean validation through @Valid runs when the request is bound, so a request that fails
        // its constraints never reaches the process.
        return getDetailResourceCodeProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse<JSONObject> handleBackBill(@RequestBody HandleBackBillRequest request) {
        return handleBackBillProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse getTicketList(@Valid GetTicketListRequest request) {
        // Although it reads a ticket list, this endpoint carries @RedisLockMD5 like the write
        // operations around it.
        return getTicketListProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse backBillDelete(@RequestBody BackBillDeleteRequest request) {
        return billDeleteProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse<Boolean> replaceScanUser(@RequestBody ReplaceScanUserRequest request) {
        return replaceScanUserProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse split(@RequestBody SplitBillRequest request) {
        return splitBillProcess.execute(request);
    }
    @Override
    public CommonResponse groupUser(@Valid BaseRequest request){
        // Takes only the validated base request and hands it to the group-user process.
        return groupUserProcess.execute(request);
    }

    @Override
    public CommonResponse<JSONObject> getBackBillOpLog(@Valid GetBaseBillDetailRequest request) {
        // Shares GetBaseBillDetailRequest with getBaseBillDetail but sends it to the back-bill
        // operation-log process.
        return getBackBillOpLogProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse reGenerateCover(@RequestBody ReGenerateCoverRequest request) {
        // Here the simple name resolves to the field, because Java prefers a variable over a type
        // of the same name before a method call. So execute runs on the injected bean.
        return ReGenerateCoverProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse backBillGenerateCover(@RequestBody BackBillGenerateCoverRequest request) {
        return backBillGenerateCoverProcess.execute(request);
    }

    @Override
    public CommonResponse deleteOther(String billCode, @RequestBody DeleteOtherBillRequest request) {
        // The bill code and the request body go to the process as separate arguments, in that
        // order.
        return deleteOtherBillDataProcess.execute(billCode, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse batchReUpload(@RequestBody BatchReUploadRequest request) {
        return batchReuploadProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse batchDownloadCover(@RequestBody BatchDownloadCoverRequest request) {
        return batchDownloadCoverProcess.execute(request);
    }

    @Override
    public CommonResponse onlyResetLevel(@RequestBody ReUploadRequest request) {
        // Takes the same ReUploadRequest as reUpload but goes to resetLevelProcess, and carries no
        // @RedisLockMD5.
        return resetLevelProcess.execute(request);
    }
}
