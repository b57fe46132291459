/*
 * Declares the HTTP endpoints for volumes: storing volumes and changing their storage location,
 * manual outbound, single and batch volume creation, batch unfolding, confirmation, queries,
 * submitting and rolling back non-voucher volumes, filing and back-filing approvals, and appraisal
 * applications with their archive relations. Almost every handler passes the bound request to one
 * injected process or query facade and returns the resulting CommonResponse. The query facades'
 * results are wrapped with CommonResponse.ok and a fixed success message. Only three handlers do
 * their own work: create and update appraisal adjust or check the apply id, and the operate-log
 * query fills in default sorting.
 */
package com.calnelor.elephant.archives.controller.volume;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.IdRequest;
import com.calnelor.elephant.archives.client.dto.volume.UnVoucherVolumeRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalApprovalRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalDeleteRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalRelationRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeAppraisalRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeApprovalRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumePreAppraisalRequest;
import com.calnelor.elephant.archives.client.dto.volume.VolumeStorageRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.volume.process.BatchVolumeConfirmProcess;
import com.calnelor.elephant.archives.controller.volume.process.BatchVolumeProcess;
import com.calnelor.elephant.archives.controller.volume.process.UnVoucherVolumeBackProcess;
import com.calnelor.elephant.archives.controller.volume.process.UnVoucherVolumeSubmitProcess;
import com.calnelor.elephant.archives.controller.volume.process.UnfoldVolumeProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeAppraisalApprovalProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeAppraisalDeleteProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeAppraisalQueryProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeAppraisalRelationDeleteProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeAppraisalRelationSaveProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeAppraisalSaveProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeApprovalSubmitBackFilingProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeApprovalSubmitFilingProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeManualOutboundProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumePreAppraisalProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeStorageProcess;
import com.calnelor.elephant.archives.controller.volume.process.VolumeUpdateStorageProcess;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveFileDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmResponse;
import com.calnelor.elephant.archives.core.facade.dto.volume.UnfoldVolumeRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeBatchRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOperateLogDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOutbound;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeRequest;
import com.calnelor.elephant.archives.core.facade.query.UnVoucherVolumeQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.VoucherQueryFacade;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.metadata.EntityMeta;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 分册控制器
 */

@ApiV1Archives
@Api(tags = "分册")
@RequiredArgsConstructor
public class VolumeController extends BaseController {
    private final VolumeStorageProcess storageProcess;
    private final VolumeUpdateStorageProcess updateStorageProcess;
    private final VolumeProcess volumeProcess;
    private final BatchVolumeProcess batchVolume;
    private final UnfoldVolumeProcess unfoldVolume;
    private final VoucherQueryFacade voucherQueryFacade;
    private final BatchVolumeConfirmProcess batchVolumeConfirmProcess;
    private final UnVoucherVolumeSubmitProcess unVoucherVolumeSubmitProcess;
    private final VolumeApprovalSubmitFilingProcess volumeApprovalSubmitFilingProcess;
    private final VolumeApprovalSubmitBackFilingProcess volumeApprovalSubmitBackFilingProcess;
    private final UnVoucherVolumeBackProcess unVoucherVolumeBackProcess;
    private final VolumeAppraisalSaveProcess volumeAppraisalSaveProcess;
    private final VolumeAppraisalDeleteProcess volumeAppraisalDeleteProcess;
    private final VolumeAppraisalQueryProcess volumeAppraisalQueryProcess;
    private final VolumePreAppraisalProcess volumePreAppraisalProcess;
    private final VolumeAppraisalApprovalProcess volumeAppraisalApprovalProcess;
    private final VolumeAppraisalRelationSaveProcess volumeAppraisalRelationSaveProcess;
    private final VolumeAppraisalRelationDeleteProcess volumeAppraisalRelationDeleteProcess;
    private final UnVoucherVolumeQueryFacade unVoucherVolumeQueryFacade;
    private final VolumeManualOutboundProcess volumeManualOutboundProcess;
    
    @PostMapping("volume/storage")
    @ApiOperation(value = "分册入库", notes = "分册保存入库")
    public CommonResponse storageVolume(@RequestBody @Valid VolumeStorageRequest request) {
        return storageProcess.execute(request);
    }

    @PostMapping("volume/manualOutbound")
    @ApiOperation(value = "手动出库", notes = "手动出库")
    public CommonResponse manualOutbound(@RequestBody @Valid VolumeOutbound request) {
        return volumeManualOutboundProcess.execute(request);
    }

    @PutMapping("volume/storage")
    @ApiOperation(value = "分册库位修改", notes = "分册库位修改")
    public CommonResponse updateStorageVolume(@RequestBody VolumeStorageRequest request) {
        return updateStorageProcess.execute(request);
    }

    @PostMapping("volume")
    @ApiOperation("分册")
    public CommonResponse volume(@RequestBody @Validated VolumeRequest volumeRequest) {
        return volumeProcess.execute(volumeRequest);
    }

    /**
     * Batch creation takes a VolumeBatchRequest, validated the same way as the single-volume
     * route, and delegates to the BatchVolumeProcess field.
     */
    @PostMapping("batch-volume")
    @ApiOperation("批量分册")
    public CommonResponse batchVolume(@RequestBody @Validated VolumeBatchRequest volumeBatchRequest) {
        return batchVolume.execute(volumeBatchRequest);
    }

    /**
     * Overloads the batchVolume method name with a different parameter type. Spring tells the two
     * apart by their mapped paths, not by the Java method name. No validation annotation is
     * present, so unfoldVolume receives the UnfoldVolumeRequest unchecked.
     */
    @PostMapping("batch-unfold-volume")
    @ApiOperation("批量拆册")
    public CommonResponse batchVolume(@RequestBody UnfoldVolumeRequest unfoldVolumeRequest) {
        return unfoldVolume.execute(unfoldVolumeRequest);
    }

    /**
     * The path segment "voucher-id" is bound explicitly because the hyphenated name can't match
     * the Java parameter name. The facade's voucher item list becomes the response data.
     */
    @GetMapping("volume/volumeItem/{voucher-id}")
    @ApiOperation("凭证分录详情")
    public CommonResponse voucherAndBillDetail(@PathVariable("voucher-id") Long voucherId) {
        return CommonResponse.ok("查询成功", voucherQueryFacade.listVoucherItem(voucherId));
    }

    /**
     * A second method named voucherAndBillDetail, told apart by its ConfirmRequest parameter. It
     * returns the process's typed CommonResponse<ConfirmResponse> unchanged, with no wrapping.
     */
    @PostMapping("volume/confirm")
    @ApiOperation("分册确认")
    public CommonResponse<ConfirmResponse> voucherAndBillDetail(@RequestBody ConfirmRequest confirmRequest) {
        return batchVolumeConfirmProcess.execute(confirmRequest);
    }

    /**
     * The volume id goes straight to the non-voucher query facade, and its archive file list is
     * wrapped as the response data.
     */
    @GetMapping("volume/archive-file/{volume-id}")
    @ApiOperation("查询档案文件列表")
    public CommonResponse<List<ArchiveFileDto>> queryArchiveFiles(@PathVariable("volume-id") Long volumeId){
            return CommonResponse.ok("查询成功", unVoucherVolumeQueryFacade.queryArchiveFileInfo(volumeId));
    }

    /**
     * sortFiled and sort carry no annotation, so Spring binds them from optional request
     * parameters of the same names, and they are null when absent.
     */
    @GetMapping("volume/volume-operate-log/{volume-id}")
    @ApiOperation("查询分册操作日志")
    public CommonResponse<List<VolumeOperateLogDto>> queryVolumeOperateLog(@PathVariable("volume-id")Long volumeId,String sortFiled, String sort){
        // A null, empty or whitespace-only sortFiled falls back to the VolumeOperateLog
        // UPDATE_TIME column code. Any other value is passed on unchanged.
        String  orderFiled = StringUtils.isBlank(sortFiled)? EntityMeta.VolumeOperateLog.UPDATE_TIME.code():sortFiled;
        // The direction defaults the same way. For example, ?sort=desc with no sortFiled yields
        // UPDATE_TIME code and "desc", and a request with neither parameter yields UPDATE_TIME
        // code and "asc".
        String order = StringUtils.isBlank(sort)?"asc":sort;
        return CommonResponse.ok("查询成功",unVoucherVolumeQueryFacade.queryOperateLogByVolumeId(volumeId,orderFiled,order));
    }

    /**
     * Submit and rollback of non-voucher volumes share UnVoucherVolumeRequest. Only the injected
     * process differs between the two routes.
     */
    @PostMapping("volume/un-voucher/submit")
    @ApiOperation(value = "非凭证类分册提交", notes = "非凭证类分册提交")
    public CommonResponse unVoucherVolumeSubmit(@RequestBody UnVoucherVolumeRequest request) {
        return unVoucherVolumeSubmitProcess.execute(request);
    }

    /**
     * Sends the same request shape as submit to UnVoucherVolumeBackProcess.
     */
    @PostMapping("volume/un-voucher/back")
    @ApiOperation(value = "非凭证类分册回退", notes = "非凭证类分册提交")
    public CommonResponse unVoucherVolumeBack(@RequestBody UnVoucherVolumeRequest request) {
        return unVoucherVolumeBackProcess.execute(request);
    }

    /**
     * Filing and back-filing approval both bind VolumeApprovalRequest and differ only in which
     * approval process receives it.
     */
    @PostMapping("/volume/filing/approval")
    @ApiOperation(value = "提交归档审批申请单",notes = "提交归档审批申请单")
    public CommonResponse submitVolumeFilingApproval(@RequestBody VolumeApprovalRequest request){
        return volumeApprovalSubmitFilingProcess.execute(request);
    }

    /**
     * Back-filing counterpart of the filing route above, sharing its request type.
     */
    @PostMapping("/volume/back-filing/approval")
    @ApiOperation(value = "提交退档审批申请单",notes = "提交退档审批申请单")
    public CommonResponse submitVolumeBackFilingApproval(@RequestBody VolumeApprovalRequest request){
        return volumeApprovalSubmitBackFilingProcess.execute(request);
    }

    @PostMapping("/volume/appraisal/apply")
    @ApiOperation(value = "创建鉴定申请单",notes = "创建鉴定申请单")
    public CommonResponse createAppraisalApply(@RequestBody VolumeAppraisalRequest request){
        // The create and update routes call the same volumeAppraisalSaveProcess. Nulling the id
        // here means a client-supplied applyId never reaches that process through the create
        // route, while the update route requires one.
        request.setApplyId(null);
        return volumeAppraisalSaveProcess.execute(request);
    }

    @GetMapping("/volume/appraisal/apply/{apply-id}")
    @ApiOperation(value = "查询鉴定申请单明细",notes = "查询鉴定申请单明细")
    public CommonResponse getAppraisalApply(@PathVariable("apply-id") Long applyId){
        // The path id is wrapped in an IdRequest because the query process takes a request object
        // rather than a bare Long.
        return volumeAppraisalQueryProcess.execute(new IdRequest(applyId));
    }

    @PutMapping("/volume/appraisal/apply")
    @ApiOperation(value = "修改鉴定申请单",notes = "修改鉴定申请单")
    public CommonResponse updateAppraisalApply(@RequestBody VolumeAppraisalRequest request){
        // The apply id is checked with ValidateUtils before delegating. This check, together with
        // the id cleared on create, is all that distinguishes an update call from a create call at
        // this layer.
        ValidateUtils.checkNotNull(request.getApplyId(),"鉴定申请单ID不能为空");
        return volumeAppraisalSaveProcess.execute(request);
    }

    /**
     * A DELETE that reads its target from a JSON body, not a path variable. The
     * VolumeAppraisalDeleteRequest is passed on unvalidated.
     */
    @DeleteMapping("/volume/appraisal/apply")
    @ApiOperation(value = "删除鉴定申请单",notes = "删除鉴定申请单")
    public CommonResponse deleteAppraisalApply(@RequestBody VolumeAppraisalDeleteRequest request){
        return volumeAppraisalDeleteProcess.execute(request);
    }

    /**
     * Creating and removing appraisal–archive relations share VolumeAppraisalRelationRequest. The
     * HTTP method alone selects the save or the delete process.
     */
    @PostMapping("/volume/appraisal/relation")
    @ApiOperation(value = "创建鉴定申请单和档案关系",notes = "创建鉴定申请单和档案关系")
    public CommonResponse createAppraisalRelation(@RequestBody VolumeAppraisalRelationRequest request){
        return volumeAppraisalRelationSaveProcess.execute(request);
    }

    /**
     * Removes relations using the same request shape the POST route creates them with.
     */
    @DeleteMapping("/volume/appraisal/relation")
    @ApiOperation(value = "移除鉴定申请单和档案关系",notes = "移除鉴定申请单和档案关系")
    public CommonResponse deleteAppraisalRelation(@RequestBody VolumeAppraisalRelationRequest request){
        return volumeAppraisalRelationDeleteProcess.execute(request);
    }

    /**
     * Pre-appraisal has its own request type and process, separate from the appraisal apply
     * routes.
     */
    @PostMapping("/volume/pre-appraisal")
    @ApiOperation(value = "档案预鉴定",notes = "档案预鉴定")
    public CommonResponse createPreAppraisal(@RequestBody VolumePreAppraisalRequest request){
        return volumePreAppraisalProcess.execute(request);
    }

    /**
     * Sends the appraisal approval request to its process and returns the process's response
     * unchanged.
     */
    @PostMapping("/volume/appraisal/approval")
    @ApiOperation(value = "提交鉴定审批",notes = "提交鉴定审批")
    public CommonResponse submitAppraisalApproval(@RequestBody VolumeAppraisalApprovalRequest request){
        return volumeAppraisalApprovalProcess.execute(request);
    }
}
