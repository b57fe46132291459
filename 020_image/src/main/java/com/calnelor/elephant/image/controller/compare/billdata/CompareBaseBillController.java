/*
 * Exposes the compare (bill audit) endpoints of the image service as a thin web controller, where
 * every handler passes its request straight to one bill process object and returns that object's
 * CommonResponse unchanged. Most handlers use a process bean injected into a field. Four handlers
 * (detail, commit, delete, count info) instead get their process by class through the inherited
 * process(...) helper. The one handler with real logic of its own is the image-page endpoint,
 * which resolves a URL, fetches the page over HTTP and rewrites its paths. The class holds no
 * state beyond the injected, effectively read-only process references.
 */
package com.calnelor.elephant.image.controller.compare.billdata;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.compare.CompareBaseBillApi;
import com.calnelor.elephant.image.client.model.BackBaseBillRequest;
import com.calnelor.elephant.image.client.model.BackBillDeleteRequest;
import com.calnelor.elephant.image.client.model.BackCompareBillRequest;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.BaseBillDeleteRequest;
import com.calnelor.elephant.image.client.model.BatchAuditBillRequest;
import com.calnelor.elephant.image.client.model.BatchDownloadImageRequest;
import com.calnelor.elephant.image.client.model.BillDetailBean;
import com.calnelor.elephant.image.client.model.BillSummaryCount;
import com.calnelor.elephant.image.client.model.CompareSaveBillH5Request;
import com.calnelor.elephant.image.client.model.GetBaseBillDetailRequest;
import com.calnelor.elephant.image.client.model.GetBillTypeListRequest;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.client.model.GetDetailResourceCodeRequest;
import com.calnelor.elephant.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.image.client.model.HandleBackBillRequest;
import com.calnelor.elephant.image.client.model.HangBillRequest;
import com.calnelor.elephant.image.client.model.NoticeBaseBillRequest;
import com.calnelor.elephant.image.client.model.ReCheckBillRequest;
import com.calnelor.elephant.image.client.model.ReplaceScanUserRequest;
import com.calnelor.elephant.image.client.model.SplitBillRequest;
import com.calnelor.elephant.image.client.model.UpdateReceiveStatusRequest;
import com.calnelor.elephant.image.client.model.UpdateVerifyStatusRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.compare.billdata.process.BackCompareBillDataProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareAuditBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareBackBillDataProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareBackBillDeleteProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareBatchDownloadImageProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetBackBillOpLogProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetBillCodeProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetBillCountInfoProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetBillImageDetailProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetBillTypeListProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetDetailResourceCodeProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetOrgExtensionsProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGetTicketListProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareGroupUserProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareHandleBackBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareHangBillDataProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareOperationDeleteBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.ComparePendingBackBaseBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.ComparePreCheckBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.ComparePrePaymentDeleteProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareReCheckBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareReplaceScanUserProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareSaveBillH5Process;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareSplitBillProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareUpdateBillVerifyStatusProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.CompareUpdateReceiveStatusProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.GetCompareBillAuditDetailProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.NoticeCompareBillDataProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.billdetail.CompareGetBillDataImageDetailProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.commit.DefaultCompareBillDataCommitProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.countinfo.DefaultCompareGetBillCountInfoProcess;
import com.calnelor.elephant.image.controller.compare.billdata.process.delete.DefaultCompareDeleteBillDataProcess;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.swagger.annotations.ApiOperation;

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
public class CompareBaseBillController extends BaseController implements CompareBaseBillApi {

    /**
     * Each field is a process bean that Spring injects once; handlers only call execute on it and
     * never reassign it, so all requests share these instances.
     */
    @Autowired
    private CompareGetBillCountInfoProcess getBillCountInfoProcess;

    @Autowired
    private CompareBackBillDataProcess backBillDataProcess;

    @Autowired
    private CompareHangBillDataProcess hangBillDataProcess;

    @Autowired
    private CompareUpdateBillVerifyStatusProcess updateBillVerifyStatusProcess;

    @Autowired
    private CompareGetBillImageDetailProcess getBillImageDetailProcess;

    @Autowired
    private CompareGetBillCodeProcess getBillCodeProcess;

    @Autowired
    private ComparePrePaymentDeleteProcess prePaymentDeleteProcess;

    @Autowired
    private CompareGetDetailResourceCodeProcess getDetailResourceCodeProcess;

    @Autowired
    private CompareHandleBackBillProcess handleBackBillProcess;

    @Autowired
    private CompareGetTicketListProcess getTicketListProcess;

    @Autowired
    private CompareBackBillDeleteProcess billDeleteProcess;

    @Autowired
    private CompareGetOrgExtensionsProcess getOrgExtensionsProcess;

    @Autowired
    private CompareReplaceScanUserProcess replaceScanUserProcess;

    @Autowired
    private CompareGroupUserProcess groupUserProcess;

    @Autowired
    private CompareSplitBillProcess splitBillProcess;

    @Autowired
    private CompareGetBillTypeListProcess getBillTypeListProcess;

    @Autowired
    private CompareGetBackBillOpLogProcess getBackBillOpLogProcess;

    @Autowired
    private ComparePendingBackBaseBillProcess pendingBackBaseBillProcess;

    @Autowired
    private CompareReCheckBillProcess reCheckBillProcess;

    @Autowired
    private CompareAuditBillProcess compareAuditBillProcess;

    @Autowired
    private CompareSaveBillH5Process compareSaveBillH5Process;

    @Autowired
    private GetCompareBillAuditDetailProcess getCompareBillAuditDetailProcess;

    @Autowired
    private BackCompareBillDataProcess backCompareBillDataProcess;

    @Autowired
    private ComparePreCheckBillProcess preCheckBillProcess;

    @Autowired
    private CompareOperationDeleteBillProcess operationDeleteBillProcess;

    @Autowired
    private CompareUpdateReceiveStatusProcess updateReceiveStatusProcess;

    @Autowired
    private NoticeCompareBillDataProcess noticeCompareBillDataProcess;

    @Autowired
    private CompareBatchDownloadImageProcess batchDownloadImageProcess;

    @Override
    public CommonResponse<BillDetailBean> getBaseBillDetail(GetBaseBillDetailRequest request) {
        // Gets the process from BaseController's process(...) by class instead of through a field.
        // CompareGetBillDataImageDetailProcess is a different type from the injected
        // CompareGetBillImageDetailProcess, which serves only the HTML image page below.
        return process(CompareGetBillDataImageDetailProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<JSONObject> commit(
        @RequestBody BaseBillCommitRequest request) {
        // Commit also goes through the class-based lookup. The pre-check endpoint further down
        // takes the same BaseBillCommitRequest but runs ComparePreCheckBillProcess instead.
        return process(DefaultCompareBillDataCommitProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse delete(@RequestBody BaseBillDeleteRequest request) {
        // Four delete endpoints exist. This one, prePaymentDelete and operationDelete all take a
        // BaseBillDeleteRequest but run different processes, while backBillDelete takes its own
        // request type, so each route picks its delete rules by which handler it reaches.
        return process(DefaultCompareDeleteBillDataProcess.class).execute(request);
    }

    @Override
    public CommonResponse<BillSummaryCount> getCountInfo(GetCountInfoRequest request) {
        // Count info runs DefaultCompareGetBillCountInfoProcess from the class lookup. The
        // injected getBillCountInfoProcess field is a separate type and is not what this handler
        // calls.
        return process(DefaultCompareGetBillCountInfoProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<Integer> hangBill(@RequestBody HangBillRequest request) {
        // Hanging a bill returns an Integer payload, which is the value the hang process puts in
        // its response.
        return hangBillDataProcess.execute(request);
    }

    @Override
    public CommonResponse orgExtensions(BaseRequest request) {
        // Takes the plain BaseRequest and uses no bill-specific fields, so the organisation
        // extensions come only from what that process derives from the base request.
        return getOrgExtensionsProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse backBaseBill(@RequestBody BackBaseBillRequest request) {
        // backBaseBill and pendingBackBaseBill below accept the same BackBaseBillRequest. Only the
        // process bean differs, so the same payload can go either to the back-bill flow or to the
        // pending-back flow.
        return backBillDataProcess.execute(request);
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
     * Fetches the image page html and turns "./" relative paths into root-relative ones.
     */
    @RequestMapping(method = RequestMethod.GET, value = "/compare/baseBill/getBillImageDetail/{keyCode}")
    @AuthorizedDefinition(authorization = false)
    public String getBillImageDetail(@PathVariable String keyCode, HttpServletRequest req, HttpServletResponse resp) {

        // Turns keyCode into the address of the image page. This endpoint is declared with
        // authorization = false and reads neither the servlet request nor the response.
        String url = getBillImageDetailProcess.process(keyCode);
        // An empty or missing URL stops the handler with an ElephantException before any HTTP call
        // is made.
        if (StringHelp.safeIsEmpty(url))
            throw new ElephantException("影像地址无效.");

        // Downloads the remote page synchronously on the request thread, so a slow image host
        // delays this response by the same amount.
        String html = HttpUtils.doGet(url);
        // The pattern [.]/ matches a literal dot followed by a slash, and every match becomes a
        // single slash. For example src="./img/a.png" becomes src="/img/a.png". A parent path such
        // as ../x only loses its second dot and becomes ./x.
        return html.replaceAll("[.]/", "/");
    }

    @Override
    public CommonResponse getBillCode(@PathVariable String keyCode, @Valid BaseRequest request) {
        // Passes the path keyCode and the validated BaseRequest to the process as two separate
        // arguments, since the code is not carried inside the request object.
        return getBillCodeProcess.execute(keyCode, request);
    }

    @Override
    public CommonResponse getBillTypeList(GetBillTypeListRequest request) {
        return getBillTypeListProcess.execute(request);
    }

    @Override
    public CommonResponse prePaymentDelete(@RequestBody BaseBillDeleteRequest request) {
        return prePaymentDeleteProcess.execute(request);
    }

    @Override
    public CommonResponse getDetailResourceCode(@Valid GetDetailResourceCodeRequest request) {
        // @Valid runs bean validation on the request before the process is called, so a constraint
        // failure never reaches getDetailResourceCodeProcess.
        return getDetailResourceCodeProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse handleBackBill(@RequestBody HandleBackBillRequest request) {
        // Handling a backed bill is a state-changing call and, like the other writes here, carries
        // @RedisLockMD5 alongside the request body.
        return handleBackBillProcess.execute(request);
    }

    @Override
    public CommonResponse getTicketList(@Valid GetTicketListRequest request) {
        return getTicketListProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse backBillDelete(@RequestBody BackBillDeleteRequest request) {
        // Removes a backed bill through CompareBackBillDeleteProcess, which is a different delete
        // path from the plain delete above.
        return billDeleteProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<Boolean> replaceScanUser(@RequestBody ReplaceScanUserRequest request) {
        // Returns a Boolean payload that reports the outcome of reassigning the scan user.
        return replaceScanUserProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse split(@RequestBody SplitBillRequest request) {
        // Splitting a bill goes to the split process with the whole SplitBillRequest, and this
        // controller does no pre-processing of it.
        return splitBillProcess.execute(request);
    }

    @Override
    public CommonResponse groupUser(@Valid BaseRequest request) {
        return groupUserProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<JSONObject> getBackBillOpLog(@Valid GetBaseBillDetailRequest request) {
        // Reuses GetBaseBillDetailRequest to look up the operation log of a backed bill, and the
        // log comes back as an untyped JSONObject.
        return getBackBillOpLogProcess.execute(request);
    }

    @Override
    public CommonResponse reCheckBill(@RequestBody ReCheckBillRequest request) {
        // Re-check, audit, H5 save, audit detail, compare back and notice are plain delegations
        // without @RedisLockMD5, unlike the commit, back and delete handlers.
        return reCheckBillProcess.execute(request);
    }

    @Override
    public CommonResponse auditBill(@RequestBody BatchAuditBillRequest request) {
        // The batch audit request goes as a whole to compareAuditBillProcess, so any per-bill
        // looping happens inside that process.
        return compareAuditBillProcess.execute(request);
    }

    @Override
    public CommonResponse compareSaveBillH5(@RequestBody CompareSaveBillH5Request request) {
        return compareSaveBillH5Process.execute(request);
    }

    @Override
    public CommonResponse getCompareBillAuditDetail(@RequestBody GetBaseBillDetailRequest request) {
        return getCompareBillAuditDetailProcess.execute(request);
    }

    @Override
    public CommonResponse backCompareBill(@RequestBody BackCompareBillRequest request) {
        return backCompareBillDataProcess.execute(request);
    }

    @Override
    public CommonResponse noticeBaseBill(@RequestBody NoticeBaseBillRequest request) {
        return noticeCompareBillDataProcess.execute(request);
    }

    @RedisLockMD5
    @ApiOperation("单据预检测")
    @PostMapping(value = "/compare/baseBill/preCheckBill")
    public CommonResponse<String> preCheckBill(@RequestBody BaseBillCommitRequest request) {
        // Pre-checks a bill using the same BaseBillCommitRequest as commit and returns a String
        // result. A caller can send one payload here first and then send the same payload to
        // commit.
        return preCheckBillProcess.execute(request);
    }

    @RedisLockMD5
    @ApiOperation("运维稽核单据删除")
    @PostMapping(value = "/compare/baseBill/operationDelete")
    public CommonResponse operationDelete(@RequestBody BaseBillDeleteRequest request) {
        // An operations-side delete that shares BaseBillDeleteRequest with delete and
        // prePaymentDelete but runs CompareOperationDeleteBillProcess.
        return operationDeleteBillProcess.execute(request);
    }

    @RedisLockMD5
    @ApiOperation("变更收单状态")
    @PostMapping(value = "/compare/baseBill/updateReceiveStatus")
    public CommonResponse updateReceiveStatus(@RequestBody UpdateReceiveStatusRequest request) {
        // Changes the receive status of bills through its own process. This is separate from
        // updateVerifyStatus, which changes the verify status.
        return updateReceiveStatusProcess.execute(request);
    }

    @RedisLockMD5
    @ApiOperation("批量下载影像")
    @PostMapping(value = "/compare/baseBill/downloadImageByBillNo")
    public CommonResponse downloadImageByBillNo(@RequestBody BatchDownloadImageRequest request) {
        // The batch image download answers with a CommonResponse from the process rather than
        // streaming a file through HttpServletResponse, so this handler does not write any image
        // bytes itself.
        return batchDownloadImageProcess.execute(request);
    }

}
