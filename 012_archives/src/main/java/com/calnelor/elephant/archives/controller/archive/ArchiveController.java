/*
 * Exposes the archive endpoints as POST handlers. Each handler binds the JSON body to a request
 * type and returns the CommonResponse from one process bean's execute. The handlers call
 * constructor-injected processes directly rather than resolving them per tenant through the
 * inherited process method. The controller keeps no state beyond fourteen final process
 * references, one for each endpoint. Paper receive and electron filing each come as a pair: a
 * preflight count endpoint and a one-click endpoint that takes the action.
 */
package com.calnelor.elephant.archives.controller.archive;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.BaseConditionQueryRequest;
import com.calnelor.elephant.archives.client.dto.BatchFilingRequest;
import com.calnelor.elephant.archives.client.dto.management.ArchiveRequest;
import com.calnelor.elephant.archives.client.dto.management.VoucherSubmitRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.archive.process.ArchiveGetAttachmentProcess;
import com.calnelor.elephant.archives.controller.archive.process.ArchiveGetBillProcess;
import com.calnelor.elephant.archives.controller.archive.process.ArchiveGetTicketProcess;
import com.calnelor.elephant.archives.controller.archive.process.ArchiveGetVolumeProcess;
import com.calnelor.elephant.archives.controller.archive.process.ArchiveGetVoucherProcess;
import com.calnelor.elephant.archives.controller.archive.process.ElectronVoucherBackProcess;
import com.calnelor.elephant.archives.controller.archive.process.ElectronVoucherSubmitProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherBatchFilingProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherBatchReceiveProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherCountFilingProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherCountReceiveProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherListByInvoiceIdsProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherPartitionProcess;
import com.calnelor.elephant.archives.controller.archive.process.VoucherSubmitProcess;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 档案查询
 */
@Api(tags = "档案查询")
@ApiV1Archives
public class ArchiveController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(ArchiveController.class);

    /**
     * Each of the fourteen process fields below is used by exactly one handler, and each is set
     * only in the constructor.
     */
    private final ArchiveGetAttachmentProcess attachmentProcess;

    private final ArchiveGetVolumeProcess volumeProcess;

    private final ArchiveGetVoucherProcess voucherProcess;

    private final ArchiveGetTicketProcess ticketProcess;

    private final ArchiveGetBillProcess billProcess;

    private final VoucherSubmitProcess submitProcess;

    private final VoucherPartitionProcess partitionProcess;

    private final ElectronVoucherSubmitProcess electronVoucherSubmitProcess;

    private final ElectronVoucherBackProcess electronVoucherBackProcess;

    private final VoucherBatchFilingProcess voucherBatchFilingProcess;

    private final VoucherCountFilingProcess voucherCountFilingProcess;

    private final VoucherBatchReceiveProcess voucherBatchReceiveProcess;

    private final VoucherCountReceiveProcess voucherCountReceiveProcess;

    private final VoucherListByInvoiceIdsProcess voucherListByInvoiceIdsProcess;

    /**
     * 查询附件列表
     * @param request 分页查询
     * @return CommonResponse
     */
    @PostMapping("/archive/attachments")
    @ApiOperation(value = "查询附件列表", notes = "查询附件列表")
    public CommonResponse queryAttachments(@RequestBody BaseConditionQueryRequest request) {
        // The five list queries (attachments, volumes, vouchers, tickets, bills) all take a
        // BaseConditionQueryRequest, so they share one request shape and differ only in which
        // process builds the result.
        return attachmentProcess.execute(request);
    }

    /**
     * 查询分册列表
     * @param request 分页查询
     * @return CommonResponse
     */
    @PostMapping("/archive/volumes")
    @ApiOperation(value = "查询分册列表", notes = "查询分册列表")
    public CommonResponse queryVolumes(@RequestBody BaseConditionQueryRequest request) {
        return volumeProcess.execute(request);
    }

    /**
     * 查询凭证列表
     * @param request 分页查询
     * @return CommonResponse
     */
    @PostMapping("/archive/vouchers")
    @ApiOperation(value = "查询凭证列表", notes = "查询凭证列表")
    public CommonResponse queryVouchers(@RequestBody BaseConditionQueryRequest request) {
        return voucherProcess.execute(request);
    }

    /**
     * 查询单证列表
     * @param request 查询条件
     * @return CommonResponse
     */
    @PostMapping("/archive/tickets")
    @ApiOperation(value = "查询单证列表", notes = "查询单证列表")
    public CommonResponse queryTickets(@RequestBody BaseConditionQueryRequest request) {
        return ticketProcess.execute(request);
    }

    /**
     * 查询单据列表
     * @param request 查询条件
     * @return CommonResponse
     */
    @PostMapping("/archive/bills")
    @ApiOperation(value = "查询单据列表", notes = "查询单据列表")
    public CommonResponse queryBills(@RequestBody BaseConditionQueryRequest request) {
        return billProcess.execute(request);
    }

    /**
     * 档案提交接收
     * @param request 档案提交请求对象
     * @return CommonResponse
     */
    @PostMapping("/archive/submit")
    @ApiOperation(value = "档案提交接收", notes = "档案提交接收")
    public CommonResponse submitArchives(@RequestBody VoucherSubmitRequest request) {
        // Submission takes a VoucherSubmitRequest, a different body from the ArchiveRequest used
        // by the back and single electron filing endpoints.
        return submitProcess.execute(request);
    }

    /**
     * 纸质档案一键接收
     * @param request 档案一键提交请求对象
     * @return CommonResponse
     */
    @PostMapping("/archive/batch/submit/paper")
    @ApiOperation(value = "纸质档案一键接收", notes = "纸质档案一键接收")
    public CommonResponse batchReceivePaper(@RequestBody BaseConditionQueryRequest request) {
        // One-click paper receive takes query conditions as its body, not an ArchiveRequest.
        // countBeReceivePaper takes the same type, so a client can send the same conditions to
        // /archive/explain/paper first to get the preflight count.
        return voucherBatchReceiveProcess.execute(request);
    }

    /**
     * 纸质档案一键接收预检
     * @param request 档案一键接收预检请求对象
     * @return 纸质档案一键接收预检 条数
     */
    @PostMapping("/archive/explain/paper")
    @ApiOperation(value = "纸质档案一键接收预检条数", notes = "纸质档案一键接收预检条数")
    public CommonResponse countBeReceivePaper(@RequestBody BaseConditionQueryRequest request) {
        // Delegates to the count-receive process. The receive itself is done through
        // batchReceivePaper at /archive/batch/submit/paper.
        return voucherCountReceiveProcess.execute(request);
    }

    /**
     * 待分册档案退回
     * @param request 档案列表
     * @return CommonResponse
     */
    @PostMapping("/archive/back")
    @ApiOperation(value = "待分册档案退回", notes = "待分册档案退回")
    public CommonResponse backArchives(@RequestBody ArchiveRequest request){
        // Returning archives that wait for a volume is served by VoucherPartitionProcess, so
        // changes to this endpoint's behaviour belong in that process.
        return partitionProcess.execute(request);
    }

    /**
     * 电子档案归档
     * @param request 档案
     * @return CommonResponse
     */
    @PostMapping("/archive/electron-filing/submit")
    @ApiOperation(value = "电子档案归档", notes = "电子档案归档")
    public CommonResponse submitElectronFiling(@RequestBody ArchiveRequest request) {
        // Single electron filing takes an ArchiveRequest. The one-click variant below takes a
        // BatchFilingRequest instead.
        return electronVoucherSubmitProcess.execute(request);
    }

    /**
     * 电子档案一键归档
     * @param request 档案列表
     * @return CommonResponse
     */
    @PostMapping("/archive/electron-filing/batch/submit")
    @ApiOperation(value = "电子档案一键归档", notes = "电子档案一键归档")
    public CommonResponse batchSubmitElectronFiling(@RequestBody BatchFilingRequest request) {
        // One-click filing takes a BatchFilingRequest, while its preflight count at
        // /archive/electron-filing/explain takes a BaseConditionQueryRequest.
        return voucherBatchFilingProcess.execute(request);
    }

    /**
     * 电子档案一键归档预检条数
     * @param request 档案一键归档预检条数请求传输对象
     * @return 电子档案一键归档预检条数
     */
    @PostMapping("/archive/electron-filing/explain")
    @ApiOperation(value = "电子档案一键归档预检条数", notes = "电子档案一键归档预检条数")
    public CommonResponse backElectronFiling(@RequestBody BaseConditionQueryRequest request) {
        // This backElectronFiling serves /archive/electron-filing/explain and returns the
        // count-filing result. It overloads the backElectronFiling mapped to
        // /archive/electron-filing/back, and Java tells the two apart only by parameter type.
        // Giving both the same parameter type would therefore fail to compile.
        return voucherCountFilingProcess.execute(request);
    }

    /**
     * 电子档案待归档退回
     * @param request 档案列表
     * @return CommonResponse
     */
    @PostMapping("/archive/electron-filing/back")
    @ApiOperation(value = "电子档案待归档退回", notes = "电子档案待归档退回")
    public CommonResponse backElectronFiling(@RequestBody ArchiveRequest request) {
        // Uses the same ArchiveRequest body as /archive/back but goes to
        // ElectronVoucherBackProcess rather than the partition process.
        return electronVoucherBackProcess.execute(request);
    }

    /**
     * 发票归属档案
     * @param request 发票id请求传输对象
     * @return 发票归属档案
     */
    @PostMapping("/archive/voucher/invoiceIds")
    @ApiOperation(value = "发票归属档案", notes = "发票归属档案")
    public CommonResponse queryVoucherByInvoiceIds(@RequestBody BatchRequest request){
        // Takes a BatchRequest from the shared process package and returns the archives that the
        // requested invoices belong to.
        return voucherListByInvoiceIdsProcess.execute(request);
    }

    /**
     * Every process arrives through this constructor. A new endpoint needs a field, a constructor
     * parameter and an assignment here.
     */
    public ArchiveController(ArchiveGetAttachmentProcess attachmentProcess, ArchiveGetVolumeProcess volumeProcess, ArchiveGetVoucherProcess voucherProcess, ArchiveGetTicketProcess ticketProcess, ArchiveGetBillProcess billProcess, VoucherSubmitProcess submitProcess, VoucherPartitionProcess partitionProcess, ElectronVoucherSubmitProcess electronVoucherSubmitProcess, ElectronVoucherBackProcess electronVoucherBackProcess, VoucherBatchFilingProcess voucherBatchFilingProcess, VoucherCountFilingProcess voucherCountFilingProcess, VoucherBatchReceiveProcess voucherBatchReceiveProcess, VoucherCountReceiveProcess voucherCountReceiveProcess, VoucherListByInvoiceIdsProcess voucherListByInvoiceIdsProcess) {
        this.attachmentProcess = attachmentProcess;
        this.volumeProcess = volumeProcess;
        this.voucherProcess = voucherProcess;
        this.ticketProcess = ticketProcess;
        this.billProcess = billProcess;
        this.submitProcess = submitProcess;
        this.partitionProcess = partitionProcess;
        this.electronVoucherSubmitProcess = electronVoucherSubmitProcess;
        this.electronVoucherBackProcess = electronVoucherBackProcess;
        this.voucherBatchFilingProcess = voucherBatchFilingProcess;
        this.voucherCountFilingProcess = voucherCountFilingProcess;
        this.voucherBatchReceiveProcess = voucherBatchReceiveProcess;
        this.voucherCountReceiveProcess = voucherCountReceiveProcess;
        this.voucherListByInvoiceIdsProcess = voucherListByInvoiceIdsProcess;
    }
}
