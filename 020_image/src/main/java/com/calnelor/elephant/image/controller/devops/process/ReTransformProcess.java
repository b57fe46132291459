/*
 * Retries file conversion for images whose source file failed, selected by bill codes or image
 * ids, in either the plain or the compare image entity. It loads the matching images and keeps
 * those of their files that the file service reports as failed and that have a task type. Each
 * such file is re-queued as a new task of that type. The images built from those files are then
 * deleted together with their tickets, and the old file records are removed.
 */
package com.calnelor.elephant.image.controller.devops.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ReTransformRequest;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.task.service.TaskQueueService;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.expand.compare.impl.billimageticket.DefaultCompareBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ReTransformProcess extends AbstractProcess<ReTransformRequest,Boolean> {

    private final ImageFileService imageFileService;

    private final BaseFacade baseFacade;

    private final TaskQueueService taskQueueService;

    private final DefaultBillImageTicketServiceImpl billImageTicketService;

    private final DefaultCompareBillImageTicketServiceImpl compareBillImageTicketService;

    @Override
    protected void check(ReTransformRequest request) throws ValidationException {
        super.check(request);
        // Either bill codes or image ids must be present, since without them the query below would
        // match every image that has a file.
        if(ValidatorUtil.isEmpty(request.getBillCodes()) && CollectionUtils.isEmpty(request.getImageIds())){
            throw new ValidationException("单据号和imageId二个参数不能同时为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(ReTransformRequest request) throws RuntimeException {
        // size only counts what the caller selected and is used for the messages; for 2 bill codes
        // and 3 image ids it is 5, however many images match.
        int size = CollectionUtils.size(request.getBillCodes()) + CollectionUtils.size(request.getImageIds());
        // fileId > 0 limits the search to images that have a file, and the bill code and id
        // filters are added only when given.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.Image.FILE_ID.code(), ConditionOp.gt, 0);
        if (ValidatorUtil.isNotEmpty(request.getBillCodes())){
            requestBuilder.field(EntityMeta.Image.BILL_CODE.code(),ConditionOp.in, request.getBillCodes());
        }
        if (CollectionUtils.isNotEmpty(request.getImageIds())){
            requestBuilder.field(EntityMeta.Image.ID.code(), ConditionOp.in, request.getImageIds());
        }
        ConditionQueryRequest imageQueryRequest = requestBuilder.build();
        String imageCode = request.isCompare() ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        List<Image> images = baseFacade.findByCondition(imageCode, imageQueryRequest)
                .getRows().stream()
                .map(Image::fromOQSMap)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(images)){
            return CommonResponse.ok(String.format("勾选的%s条数据没有转换失败的文件.", size));
        }
        // Images without a bill code are dropped first because Collectors.toMap fails on a null
        // value. When several images share a file, the last one's bill code is kept.
        Map<Long, String> fileBillCodeMap = images.stream()
                .filter(image -> image.getBillCode() != null)
                .collect(Collectors.toMap(Image::getFileId, Image::getBillCode, (o1, o2) -> o2));
        List<Long> fileIds = images.stream()
                .map(Image::getFileId)
                .distinct()
                .collect(Collectors.toList());
        // Files without a task type are dropped, because the task type picks the TaskTypeEnum used
        // to re-queue the file.
        List<ImageFile> imageFiles = imageFileService.selectFailedFileByIds(fileIds).stream()
                .filter(imageFile -> ValidatorUtil.isNotEmpty(imageFile.getTaskType()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(imageFiles)){
            return CommonResponse.ok(String.format("勾选的%s条数据没有转换失败的文件。", size));
        }
        // The failed ids are collected here, before the loop below sets each file's id to null,
        // because later steps need them to find the images and delete the old records.
        List<Long> failedFileIds = imageFiles.stream()
                .map(ImageFile::getId)
                .collect(Collectors.toList());
        imageFiles.forEach(imageFile -> {
            // The bill code is looked up by file id, so this must happen before the id is cleared.
            // A file that already has its own bill code keeps it.
            if (ValidatorUtil.isEmpty(imageFile.getBillCode()) && ValidatorUtil.isNotEmpty(fileBillCodeMap.get(imageFile.getId()))) {
                imageFile.setBillCode(fileBillCodeMap.get(imageFile.getId()));
            }
            //文件ID重置
            imageFile.setId(null);
            ProcessContext context = ProcessContext.context().put(imageFile);
            //重新初始化
            taskQueueService.initiate(TaskTypeEnum.fromType(imageFile.getTaskType()), context);
        });
        //删除影像数据
        List<Long> failedImageIds = images.stream()
                .filter(image -> failedFileIds.contains(image.getFileId()))
                .map(Image::getId)
                .collect(Collectors.toList());
        // Only images whose file was re-queued are deleted, through the compare or plain service
        // to match the entity queried, and the tenant id is taken from the first image loaded.
        if (CollectionUtils.isNotEmpty(failedImageIds)) {
            //影像有可能也执行了进行入库，这时候需要将影像进行删除
            if (request.isCompare()) {
                compareBillImageTicketService.deleteImageAndTicketByImageIds(images.get(0).getTenantId(), failedImageIds);
            } else {
                billImageTicketService.deleteImageAndTicketByImageIds(images.get(0).getTenantId(), failedImageIds);
            }
            //删除原文件记录
            imageFileService.deleteImageFileByIds(failedFileIds);
        }
        // The reply gives the selection count and the number of files re-queued, for example 5
        // selected and 2 files.
        return CommonResponse.ok(String.format("勾选的%s条数据，转换成功%s个文件！", size, failedFileIds.size()));
    }
}
