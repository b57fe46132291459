/*
 * Exposes the archive-sorting HTTP endpoints and hands each request to one injected handler. Most
 * POST methods pass the deserialized JSON body to one dedicated process bean's execute and return
 * its CommonResponse as is, with no extra checks or mapping here. The endpoints fall into
 * families: combining, cancelling and submitting invoice-type and attachment-type archives; adding
 * or removing invoices, attachments and bills; custody-type changes; and manual electronic-voucher
 * resources. The one GET method calls the BillSortFacade directly and wraps the result itself. No
 * state is shared between requests beyond the final injected beans.
 */
package com.calnelor.elephant.archives.controller.sorting;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.IdsRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.sorting.process.AttachmentAddProcess;
import com.calnelor.elephant.archives.controller.sorting.process.AttachmentCancelCombinationProcess;
import com.calnelor.elephant.archives.controller.sorting.process.AttachmentCombinationProcess;
import com.calnelor.elephant.archives.controller.sorting.process.AttachmentRemoveProcess;
import com.calnelor.elephant.archives.controller.sorting.process.AttachmentSubmitCombinationProcess;
import com.calnelor.elephant.archives.controller.sorting.process.BillAddProcess;
import com.calnelor.elephant.archives.controller.sorting.process.BillArchiveRemoveProcess;
import com.calnelor.elephant.archives.controller.sorting.process.BillArchiveSubmitProcess;
import com.calnelor.elephant.archives.controller.sorting.process.BillComposeProcess;
import com.calnelor.elephant.archives.controller.sorting.process.BillRemoveFromVoucherProcess;
import com.calnelor.elephant.archives.controller.sorting.process.BillUpdateElectricProcess;
import com.calnelor.elephant.archives.controller.sorting.process.CancelCombinationProcess;
import com.calnelor.elephant.archives.controller.sorting.process.ElecVoucherAddManualProcess;
import com.calnelor.elephant.archives.controller.sorting.process.ElecVoucherBackManualProcess;
import com.calnelor.elephant.archives.controller.sorting.process.ElecVoucherRemoveManualProcess;
import com.calnelor.elephant.archives.controller.sorting.process.ElecVoucherSubmitManualProcess;
import com.calnelor.elephant.archives.controller.sorting.process.ElecVoucherUpdateManualProcess;
import com.calnelor.elephant.archives.controller.sorting.process.InvoiceAddProcess;
import com.calnelor.elephant.archives.controller.sorting.process.InvoiceCombinationProcess;
import com.calnelor.elephant.archives.controller.sorting.process.InvoiceRemoveProcess;
import com.calnelor.elephant.archives.controller.sorting.process.SubmitCombinationProcess;
import com.calnelor.elephant.archives.controller.sorting.process.UpdateCustodyTypeProcess;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.sort.AddManualResourceDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.AttachmentOperateDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveRemoveDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillArchiveSubmitDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillComposeDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillIdDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.BillOperateDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.CustodyTypeUpdateDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.InvoiceOperateDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.RemoveManualResourceDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.UpdateManualResourceDto;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "档案整理")
@ApiV1Archives
@AllArgsConstructor
public class ArchivesSortingController extends BaseController {

  /**
   * Being static, the logger is left out of the Lombok-generated constructor, which takes only the
   * instance fields.
   */
  private static final Logger log = LoggerFactory.getLogger(ArchivesSortingController.class);

  private final InvoiceCombinationProcess invoiceCombinationProcess;

  private final CancelCombinationProcess cancelCombinationProcess;

  private final SubmitCombinationProcess submitCombinationProcess;

  private final BillAddProcess billAddProcess;

  private final BillArchiveRemoveProcess billArchiveRemoveProcess;

  private final BillArchiveSubmitProcess billArchiveSubmitProcess;

  private final BillComposeProcess billComposeProcess;

  private final BillRemoveFromVoucherProcess billRemoveFromVoucherProcess;

  private final UpdateCustodyTypeProcess updateCustodyTypeProcess;

  private final InvoiceAddProcess invoiceAddProcess;

  private final InvoiceRemoveProcess invoiceRemoveProcess;

  /**
   * The facade is the only dependency called outside a process wrapper, and only queryElectricBill
   * uses it.
   */
  private final BillSortFacade billSortFacade;

  private final BillUpdateElectricProcess billUpdateElectricProcess;

  private final AttachmentCombinationProcess attachmentCombinationProcess;

  private final AttachmentCancelCombinationProcess attachmentCancelCombinationProcess;

  private final AttachmentSubmitCombinationProcess attachmentSubmitCombinationProcess;

  private final AttachmentAddProcess attachmentAddProcess;

  private final AttachmentRemoveProcess attachmentRemoveProcess;

  private final ElecVoucherAddManualProcess elecVoucherAddManualProcess;

  private final ElecVoucherUpdateManualProcess elecVoucherUpdateManualProcess;

  private final ElecVoucherRemoveManualProcess elecVoucherRemoveManualProcess;

  private final ElecVoucherSubmitManualProcess elecVoucherSubmitManualProcess;

  private final ElecVoucherBackManualProcess elecVoucherBackManualProcess;

  /**
   * Invoice-type combination takes the same IdsRequest body as attachment combination but runs a
   * separate process. Clients must pick the path that matches the archive type of the ids they
   * send.
   */
  @PostMapping("/archivesSorting/combination/ticket")
  @ApiOperation(value = "发票类组合", notes = "发票类组合")
  public CommonResponse invoiceCombination(@RequestBody IdsRequest request) {
    // Returns the process result directly, so any status or message in the response comes from
    // InvoiceCombinationProcess.
    return invoiceCombinationProcess.execute(request);
  }

  @PostMapping("/archivesSorting/combination/attachment")
  @ApiOperation(value = "附件类组合", notes = "附件类组合")
  public CommonResponse attachmentCombination(@RequestBody IdsRequest request) {
    return attachmentCombinationProcess.execute(request);
  }

  /**
   * Generic cancel; attachment-type archives have their own cancel endpoint below with a separate
   * process.
   */
  @PostMapping("/archivesSorting/cancelCombination")
  @ApiOperation(value = "取消组合", notes = "取消组合")
  public CommonResponse cancelCombination(@RequestBody IdsRequest request) {
    return cancelCombinationProcess.execute(request);
  }

  @PostMapping("/archivesSorting/cancelCombination/attachment")
  @ApiOperation(value = "附件类档案取消组合", notes = "附件类档案取消组合")
  public CommonResponse attachmentCancelCombination(@RequestBody IdsRequest request) {
    return attachmentCancelCombinationProcess.execute(request);
  }

  /**
   * Submitting is split by archive type in the same way as combining and cancelling.
   */
  @PostMapping("/archivesSorting/submitCombination")
  @ApiOperation(value = "提交组合", notes = "提交组合")
  public CommonResponse submitCombination(@RequestBody IdsRequest request) {
    return submitCombinationProcess.execute(request);
  }

  @PostMapping("/archivesSorting/submitCombination/attachment")
  @ApiOperation(value = "附件类档案提交组合", notes = "附件类档案提交组合")
  public CommonResponse attachmentSubmitCombination(@RequestBody IdsRequest request) {
    return attachmentSubmitCombinationProcess.execute(request);
  }

  /**
   * Invoice add and invoice remove both take InvoiceOperateDto, so one body shape serves both
   * directions.
   */
  @PostMapping("/archivesSorting/invoiceAdd")
  @ApiOperation(value = "新增发票", notes = "新增发票")
  public CommonResponse invoiceAdd(@RequestBody InvoiceOperateDto request) {
    return invoiceAddProcess.execute(request);
  }

  /**
   * Attachment add and remove share AttachmentOperateDto, mirroring the invoice pair above.
   */
  @PostMapping("/archivesSorting/add/attachment")
  @ApiOperation(value = "新增附件", notes = "新增附件")
  public CommonResponse attachmentAdd(@RequestBody AttachmentOperateDto request) {
    return attachmentAddProcess.execute(request);
  }

  @PostMapping("/archivesSorting/removeInvoice")
  @ApiOperation(value = "移除发票", notes = "移除发票")
  public CommonResponse removeInvoice(@RequestBody InvoiceOperateDto dto) {
    return invoiceRemoveProcess.execute(dto);
  }

  @PostMapping("/archivesSorting/remove/attachment")
  @ApiOperation(value = "移除附件", notes = "移除附件")
  public CommonResponse attachmentRemove(@RequestBody AttachmentOperateDto dto) {
    return attachmentRemoveProcess.execute(dto);
  }

  /**
   * BillOperateDto is shared with billRemoveFromVoucher, so a field change in it affects both
   * endpoints.
   */
  @PostMapping("/archivesSorting/billAdd")
  @ApiOperation(value = "新增单据", notes = "新增单据")
  public CommonResponse billAdd(@RequestBody BillOperateDto request) {
    return billAddProcess.execute(request);
  }

  /**
   * Archive removal and voucher submission each take their own DTO, unlike the shared bill
   * operation body.
   */
  @PostMapping("/archivesSorting/billArchiveRemove")
  @ApiOperation(value = "档案移除", notes = "档案移除")
  public CommonResponse billArchiveRemove(@RequestBody BillArchiveRemoveDto request) {
    return billArchiveRemoveProcess.execute(request);
  }

  @PostMapping("/archivesSorting/billArchiveSubmit")
  @ApiOperation(value = "凭证提交", notes = "凭证提交")
  public CommonResponse billArchiveSubmit(@RequestBody BillArchiveSubmitDto request) {
    return billArchiveSubmitProcess.execute(request);
  }

  /**
   * Bill composition takes a BillComposeDto, while the combination endpoints above take an
   * IdsRequest.
   */
  @PostMapping("/archivesSorting/billCompose")
  @ApiOperation(value = "单据组合", notes = "单据组合")
  public CommonResponse billCompose(@RequestBody BillComposeDto request) {
    return billComposeProcess.execute(request);
  }

  @PostMapping("/archivesSorting/billRemoveFromVoucher")
  @ApiOperation(value = "从凭证移除单据", notes = "从凭证移除单据")
  public CommonResponse billRemoveFromVoucher(@RequestBody BillOperateDto request) {
    return billRemoveFromVoucherProcess.execute(request);
  }

  /**
   * Sets the custody type from a CustodyTypeUpdateDto, whereas billUpdateElectric below takes only
   * a bill id.
   */
  @PostMapping("/archivesSorting/updateCustodyType")
  @ApiOperation(value = "更新保管状态", notes = "更新保管状态")
  public CommonResponse updateCustodyType(@RequestBody CustodyTypeUpdateDto request) {
    return updateCustodyTypeProcess.execute(request);
  }

  /**
   * The Java method name differs from the mapped path; clients reach it through
   * /billUpdateElectric, and only the path matters to them.
   */
  @PostMapping("/archivesSorting/billUpdateElectric")
  @ApiOperation(value = "修改单据保管形式为带电子", notes = "修改单据保管形式为带电子")
  public CommonResponse billUpdateCustodyType(@RequestBody BillIdDto request) {
    // Only a BillIdDto is sent; the process decides which custody type to apply.
    return billUpdateElectricProcess.execute(request);
  }

  /**
   * The path template uses a hyphenated name, which is not a legal Java identifier, so the
   * PathVariable must name it explicitly to bind to billNo.
   */
  @GetMapping("/archivesSorting/queryElectricBill/{bill-no}")
  @ApiOperation(value = "根据单据号查询电子单据", notes = "根据单据号查询电子单据")
  public CommonResponse queryElectricBill(@PathVariable(value = "bill-no") String billNo) {
    // Unlike the POST endpoints, the success response is built here. CommonResponse.ok always
    // carries the fixed query-success message with whatever the facade returns, and exceptions
    // from the facade propagate to the caller.
    return CommonResponse.ok("查询成功", billSortFacade.queryElectricBill(billNo));
  }

  /**
   * The manual electronic-voucher endpoints each use a distinct body type for add, update and
   * remove. Submit and back below share an ids request instead.
   */
  @PostMapping("/archivesSorting/elecVoucher/add")
  @ApiOperation(value = "手工凭证添加资料", notes = "手工凭证添加资料")
  public CommonResponse elecVoucherAddManual(@RequestBody AddManualResourceDto request) {
    return elecVoucherAddManualProcess.execute(request);
  }

  @PostMapping("/archivesSorting/elecVoucher/update")
  @ApiOperation(value = "手工凭证修改资料", notes = "手工凭证修改资料")
  public CommonResponse elecVoucherUpdateManual(@RequestBody UpdateManualResourceDto request) {
    return elecVoucherUpdateManualProcess.execute(request);
  }

  @PostMapping("/archivesSorting/elecVoucher/remove")
  @ApiOperation(value = "手工凭证删除资料", notes = "手工凭证删除资料")
  public CommonResponse elecVoucherRemoveManual(@RequestBody RemoveManualResourceDto request) {
    return elecVoucherRemoveManualProcess.execute(request);
  }

  @PostMapping("/archivesSorting/elecVoucher/submit")
  @ApiOperation(value = "手工凭证提交", notes = "手工凭证提交")
  public CommonResponse elecVoucherSubmitManual(@RequestBody com.calnelor.elephant.archives.core.facade.dto.IdsRequest request) {
    return elecVoucherSubmitManualProcess.execute(request);
  }

  /**
   * Rejection uses the same facade IdsRequest type as manual submit, so the same id list can be
   * sent to either endpoint.
   */
  @PostMapping("/archivesSorting/elecVoucher/back")
  @ApiOperation(value = "手工凭证拒收", notes = "手工凭证拒收")
  public CommonResponse elecVoucherBackManual(@RequestBody com.calnelor.elephant.archives.core.facade.dto.IdsRequest request) {
    return elecVoucherBackManualProcess.execute(request);
  }
}
