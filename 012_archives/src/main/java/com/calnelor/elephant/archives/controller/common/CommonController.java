/*
 * Serves archive operations shared across entity types: image and detail queries, relation info,
 * approval submission and logs, watermarking, batch download, upload and compensation tasks.
 * Handlers hold no logic of their own. They delegate to injected services and facades, to process
 * beans held in fields, or to processes obtained through the inherited `process(Class)` helper.
 * Data results are wrapped in `CommonResponse`, while file endpoints pass through a
 * `ResponseEntity` of raw bytes built by the service. Batch download is the one handler that adds
 * behaviour: it runs inside a Redis lock keyed by the current user.
 */
package com.calnelor.elephant.archives.controller.common;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.ApprovalLogQueryRequest;
import com.calnelor.elephant.archives.client.dto.ApprovalRequest;
import com.calnelor.elephant.archives.client.dto.BpmApprovalDetailRequest;
import com.calnelor.elephant.archives.client.dto.image.BatchImageListRequest;
import com.calnelor.elephant.archives.client.dto.image.ImageListRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.common.process.ApprovalExchangeDetailProcess;
import com.calnelor.elephant.archives.controller.common.process.ApprovalOperatorLogQueryProcess;
import com.calnelor.elephant.archives.controller.common.process.ArchiveQueryProcess;
import com.calnelor.elephant.archives.controller.common.process.BatchDownloadProcess;
import com.calnelor.elephant.archives.controller.common.process.CompensationTaskProcess;
import com.calnelor.elephant.archives.controller.common.process.ImageProcess;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.application.approval.ApprovalUserTaskFacade;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.archives.core.facade.dto.CompensationTaskRequest;
import com.calnelor.elephant.archives.core.facade.dto.RelationResponse;
import com.calnelor.elephant.archives.core.facade.dto.WaterMarkDto;
import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.vavr.control.Either;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * description: 公用接口
 **/
@Api(tags = "公用接口")
@ApiV1Archives
public class CommonController extends BaseController {
    private static final Logger log = LoggerFactory.getLogger(CommonController.class);

    private final CommonService commonService;
    private final ApprovalUserTaskFacade approvalUserTaskFacade;
    private final EntityServiceWrapper entityServiceWrapper;
    private final RedisService redisService;
    private final ApprovalOperatorLogQueryProcess approvalOperatorLogQueryProcess;
    private final ApprovalExchangeDetailProcess approvalExchangeDetailProcess;
    private final CompensationTaskProcess compensationTaskProcess;
    private final BorrowApprovalFacade borrowApprovalFacade;

    @PostMapping("/compensationTask")
    @ApiOperation("补偿任务")
    public CommonResponse compensationTask(@RequestBody CompensationTaskRequest compensationTaskRequest) {
        // The response built by the process is returned as is, not wrapped in a new
        // `CommonResponse`.
        return compensationTaskProcess.doTask(compensationTaskRequest);
    }

    @PostMapping("/images")
    @ApiOperation("查询影像列表")
    public CommonResponse<ImagesQueryResponse> images(@RequestBody ImageListRequest imageListRequest) {
        // `ImageProcess` is obtained per call through the inherited `process` helper rather than
        // held in a field, and its result becomes the data of an ok response.
        return CommonResponse.ok("查询成功", process(ImageProcess.class).queryImages(imageListRequest));
    }

    @GetMapping("/image/{entity-type}/{entity-id}")
    @ApiOperation("分册/凭证/单证等详情(具体内容)")
    public CommonResponse queryArchiveDetails(@PathVariable("entity-type") String entityType, @PathVariable("entity-id") Long entityId) {
        // The call takes the id first and the type second, the reverse of the path order.
        return CommonResponse.ok("查询成功", process(ArchiveQueryProcess.class).queryArchive(entityId, entityType));
    }

    @GetMapping("/archive/relation-info")
    @ApiOperation("查询关联信息")
    public CommonResponse<RelationResponse> queryRelationInfo(@RequestParam(value = "entity-type") String entityType, @RequestParam(value = "entity-id") Long entityId) {
        return CommonResponse.ok("查询成功", commonService.queryRelationInfo(entityType, entityId));
    }

    @ApiOperation("查询档案详情")
    @GetMapping("/common/detail")
    public CommonResponse<Map<String, Object>> queryArchive(@RequestParam(value = "entity-name") String entityName,
                                               @RequestParam(value = "id") Long id) {
        // `entity-name` is resolved to an `EntityEnum` by its value, and both checks run before
        // any lookup is attempted.
        EntityEnum entityEnum = EnumUtil.fromValue(EntityEnum.class, entityName);
        ValidateUtils.checkNotNull(entityEnum, "档案名称错误");
        ValidateUtils.checkNotNull(id, "档案Id不能为空");
        // `findOne` yields a vavr `Either`. A Right carries the entity's field map and becomes a
        // success response; a Left carries a message that is returned through
        // `CommonResponse.failed`.
        Either<String, Map<String, Object>> either = entityServiceWrapper.findOne(entityEnum, id);
        return either.isRight() ? CommonResponse.ok("查询成功", either.get()) : CommonResponse.failed(either.getLeft());
    }

    @ApiOperation("提交审批结果")
    @PostMapping("/common/approval")
    public CommonResponse<Boolean> submitApprovalResult(@RequestBody ApprovalRequest request) {
        // The facade's boolean is passed back as data in an ok response, so a false result still
        // carries the success message.
        boolean result = approvalUserTaskFacade.submitApprovalResult(request.getTaskInstanceId(),
                request.getBusinessKey(), request.getAction(), request.getComment());
        return CommonResponse.ok("处理审批成功", result);
    }

    @GetMapping("common/approval-operate-log/{resource-id}")
    @ApiOperation("查询分册操作日志")
    public CommonResponse queryVolumeOperateLog(@PathVariable("resource-id") Long resourceId, String entityCode, String type, String sortFiled, String sort) {
        // A blank sort field falls back to the create-time column code of the approval operate
        // log, and a blank order falls back to `"asc"`. For example, with `sortFiled` absent and
        // `sort` set to `"desc"`, the log is ordered by create time descending.
        String orderFiled = StringUtils.isBlank(sortFiled) ? EntityMeta.ApprovalOperateLog.CREATE_TIME.code() : sortFiled;
        String order = StringUtils.isBlank(sort) ? "asc" : sort;
        ApprovalLogQueryRequest request = new ApprovalLogQueryRequest();
        request.setEntityCode(entityCode);
        request.setResourceId(resourceId);
        request.setType(type);
        request.setOrderField(orderFiled);
        request.setOrder(order);
        return approvalOperatorLogQueryProcess.execute(request);
    }

    @GetMapping("/common/water-mark/{entity-type}/{entity-id}")
    @ApiOperation("根据id查询图片添加水印")
    public ResponseEntity<byte[]> fileWaterMarkById(@PathVariable("entity-type") String entityType, @PathVariable(value = "entity-id") Long entryId, @RequestParam(required = false, defaultValue = "false") boolean inline) {
        return commonService.fileWaterMarkById(entityType, entryId, inline);
    }

    @PostMapping("/common/file-water-mark")
    @ApiOperation("图片加水印")
    public ResponseEntity<byte[]> fileWaterMark(@RequestBody WaterMarkDto request) {
        return commonService.fileWaterMark(request);
    }

    @PostMapping("/common/download/batch")
    @ApiOperation("批量下载文件")
    public ResponseEntity<byte[]> batchDownloadFiles(@RequestBody BatchImageListRequest request) {
        // The key joins a fixed prefix with the user code from `UserInfoHolder`, so one user's
        // batch downloads share a single lock key while different users get different keys. The
        // download runs as the lambda handed to the lock, and its bytes are what the endpoint
        // returns.
        return redisService.lock("batchDownloadFiles:" + UserInfoHolder.get().getUserCode(),
                () -> process(BatchDownloadProcess.class).downloadImages(request));
    }

    @GetMapping("/common/detail-exchange")
    @ApiOperation("Bpm返回信息转")
    public CommonResponse detailExchange(BpmApprovalDetailRequest request) {

        return approvalExchangeDetailProcess.execute(request);
    }

    @PostMapping("/common/upload")
    @ApiOperation("上传文件")
    public CommonResponse<String> uploadFile(@RequestParam(value = "file") MultipartFile file) {
        // The file comes from the multipart part named `"file"`, and the string returned by
        // `uploadFile` is the response data.
        return CommonResponse.ok("上传成功", commonService.uploadFile(file));
    }

    @PostMapping("/common/task/borrow/back-overdue")
    @ApiOperation("归还逾期提醒测试")
    public CommonResponse<String> backOverdue() {
        // Triggers the overdue-return reminder on demand with the fixed arguments false and true.
        // It answers success with no data once the call returns without throwing.
        borrowApprovalFacade.remindOverdueBorrowApply(false, true);
        return CommonResponse.ok("执行成功", null);
    }

    /**
     * All eight collaborators are supplied here and kept in final fields, so none of them can be
     * swapped after construction.
     */
    public CommonController(CommonService commonService, ApprovalUserTaskFacade approvalUserTaskFacade, EntityServiceWrapper entityServiceWrapper, RedisService redisService, ApprovalOperatorLogQueryProcess approvalOperatorLogQueryProcess, ApprovalExchangeDetailProcess approvalExchangeDetailProcess, CompensationTaskProcess compensationTaskProcess, BorrowApprovalFacade borrowApprovalFacade) {
        this.commonService = commonService;
        this.approvalUserTaskFacade = approvalUserTaskFacade;
        this.entityServiceWrapper = entityServiceWrapper;
        this.redisService = redisService;
        this.approvalOperatorLogQueryProcess = approvalOperatorLogQueryProcess;
        this.approvalExchangeDetailProcess = approvalExchangeDetailProcess;
        this.compensationTaskProcess = compensationTaskProcess;
        this.borrowApprovalFacade = borrowApprovalFacade;
    }
}
