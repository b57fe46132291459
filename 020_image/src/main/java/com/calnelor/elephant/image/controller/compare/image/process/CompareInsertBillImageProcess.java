/*
 * Adds files to an existing compare bill, either appended or inserted after a parent image, and
 * stores an image record and an image-file record for each file. The check step requires a bill
 * code and a non-empty list whose entries each have a stream and a known file type. Processing
 * loads the bill and rejects it unless its data status is in an allowed set. It then maps the
 * request to an upload DTO, expands zip files, shifts later file orders when a parent is given,
 * uploads each file and hands it to CompareUploadFacade. AR bills are rechecked afterwards, and
 * the reply reports partial failure or a PDF queue backlog.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageDTO;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.facade.application.compare.collect.upload.CompareUploadFacade;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.listener.MqQueueSizeListener;
import com.calnelor.elephant.image.mapper.UploadMapper;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description: compare端手动上传影像 && 补扫
 **/
@Service
public class CompareInsertBillImageProcess extends AbstractProcess<InsertBillImageRequest, List<Long>> {

    @Autowired
    private BillFacade billFacade;

    @Autowired
    private ImageFileService imageFileService;

    @Autowired
    private CompareUploadFacade compareUploadFacade;

    @Autowired
    private UploadFacade uploadFacade;

    @Autowired
    private UploadMapper uploadMapper;

    /**
     * Backlog size above which an upload containing a PDF gets the queue warning; defaults to
     * 1000.
     */
    @Value("${image.pdfQueue.threshold:1000}")
    private int pdfQueueSize;

    /**
     * Queue items drained per minute, used to estimate the wait: a backlog of 1800 with the
     * default 90 gives 1800 / 90 + 1 = 21 minutes.
     */
    @Value("${image.pdfQueue.tpm:90}")
    private int pdfQueueTpm;

    /**
     * Format string with two %s slots, filled with the backlog size and the estimated minutes.
     */
    @Value("${image.pdfQueue.tips:当前pdf转换队列已积压%s条，预估等到时间%s分钟}")
    private String pdfQueueTips;

    @Override
    protected void check(InsertBillImageRequest request) throws ValidationException {
        this.checkEmpty(request.getBillCode(), "单据CODE不能为空");
        this.checkEmpty(request.getInsertImageDTOList(), "操作对象不能为空");
        for (InsertImageDTO entity : request.getInsertImageDTOList()) {
            this.checkEmpty(entity.getFileStream(), "文件流不能为空");
            this.checkEmpty(entity.getFileType(), "文件类型不能为空");
            // fromCode must give a value for the type, so an unknown type fails the whole request
            // before anything is stored.
            FileTypeEnum fileTypeEnum = FileTypeEnum.fromCode(entity.getFileType());
            this.checkEmpty(fileTypeEnum, "不支持该类型文件" + entity.getFileType());
        }
    }


    @Override
    protected CommonResponse<List<Long>> process(InsertBillImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        BaseBill billEntity = billFacade.selectBaseBillByCode(authorizedUser.getTenantId(),
                request.getBillCode(), EntityMeta.CompareBaseBill.code());
        // The lookup is by tenant and code in the compare bill entity; a missing bill yields a
        // failed response rather than an exception.
        if (ValidatorUtil.isEmpty(billEntity)) {
            return CommonResponse.failed("上传失败,该单据不存在!");
        }
        // Only bills in status 0, 2, 6 or 4 accept new images; any other status returns a failed
        // response.
        if(!Arrays.asList(BillDataStatus._0.getCode(), BillDataStatus._2.getCode(),
                BillDataStatus._6.getCode(), BillDataStatus._4.getCode()).contains(billEntity.getBillDataStatus())) {
            return CommonResponse.failed("单据非待提交/暂挂起/已提交/已退回状态不可补扫上传影像");
        }

        // The batch number is the current millis followed by a random int, with no padding, e.g.
        // 1000 and 42 give "100042"; every file of this call shares it.
        String batchNo = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999));
        // One-element arrays let the lambda below read values that are reassigned here, which a
        // plain local could not. The request's isPublic overrides the bill's, and an empty string
        // is used when neither is set.
        String[] isPublic = {ValidatorUtil.isNotEmpty(billEntity.getIsPublic()) ? billEntity.getIsPublic(): ""};
        if (ValidatorUtil.isNotEmpty(request.getIsPublic())) {
            isPublic[0] = request.getIsPublic().toString();
        }

        // With no parent image the order prefix stays empty, so each new order is only the
        // sequence part.
        Image parentImage = uploadFacade.getInsertImage(authorizedUser.getTenantId(), request.getParentImageId(), request.getBillCode(), EntityMeta.CompareImage.code());
        String[] fileOrder = {""};
        // 获取后半部分序号
        if (ValidatorUtil.isNotEmpty(parentImage)) {
            fileOrder[0] = parentImage.getFileOrder();
        }

        // Tenant conversion settings are read once and passed to every upload.
        FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(authorizedUser.getTenantId());
        List<Long> imageIds = new ArrayList<>();
        AtomicInteger index = new AtomicInteger();
        UploadImageRequestDto requestDto = uploadMapper.map(request);
        // 设置租户等初始化数据
        uploadFacade.initSystemField(requestDto, authorizedUser);
        // 解析zip文件
        List<UploadImageDto> resultList = uploadFacade.checkZipFile(requestDto.getUploadImageDtoList(), authorizedUser.getTenantId());
        if (ValidatorUtil.isNotEmpty(parentImage)) {
            // Shifts the orders after the parent to make room for the inserted files, counted
            // after zip expansion.
            uploadFacade.updateFileOrder(parentImage.getId(), fileOrder[0], resultList.size(), EntityMeta.CompareImage.code());
        }
        List<String> failedList = new ArrayList<>();
        resultList.forEach(imageDto -> {
            // The index starts at 1 and grows for every file, failed ones included, so a failed
            // upload leaves its order slot unused; sequence also receives the total file count.
            String newFileOrder = fileOrder[0] + ImageUtils.sequence(index.incrementAndGet(), resultList.size());
            ImageFile imageFile = uploadFacade.initImageFile(requestDto);
            // 获取fileUrl
            String fileUrl = uploadFacade.getUploadImageUrl(authorizedUser.getTenantId(), authorizedUser.getId(), imageDto.getFileStream(), imageDto.getFileType(), imageFile);
            if (ValidatorUtil.isEmpty(fileUrl)) {
                //上传失败
                failedList.add(imageDto.getFileName() + imageDto.getFileType());
                return;
            }
            // The suffix of the stored URL is preferred, with a fallback to the declared file type
            // when the URL has none.
            String fileSuffix = ValidatorUtil.isNotEmpty(FileUtils.getFileSuffix(fileUrl)) ? FileUtils.getFileSuffix(fileUrl) : imageDto.getFileType();
            imageFile.setFileSuffix(fileSuffix);
            imageFile.setFileUrl(fileUrl);
            imageFile.setAttachmentName(imageDto.getFileName());
            imageFile.setFileOrder(newFileOrder);
            imageFile.setIsPublic(isPublic[0]);
            imageFile.setBatchNo(batchNo);
            // The original and handled URL and type start out equal; the image and image-file
            // records share the same order, visibility and batch.
            Image image = uploadFacade.initImage(requestDto);
            image.setFileUrl(fileUrl);
            image.setFileUrlHandle(fileUrl);
            image.setFileType(fileSuffix);
            image.setFileTypeHandle(fileSuffix);
            image.setFileOrder(newFileOrder);
            image.setIsPublic(isPublic[0]);
            image.setBatchNo(batchNo);
            image.setFileName(imageDto.getFileName());
            //执行上传操作
            Long imageId = compareUploadFacade.executeUpload(billEntity, fileSuffix, image, imageFile, fileTransformTypeConfig);
            // A null id from executeUpload is skipped without being counted in the failure list.
            if (ValidatorUtil.isNotEmpty(imageId)){
                imageIds.add(imageId);
            }
        });
        // AR bills are recalculated once after all files are handled, even when some uploads
        // failed.
        if (SettlementType.AR.getCode().equals(billEntity.getSettlementType())) {
            compareUploadFacade.reCheckBill(authorizedUser.getTenantId(), authorizedUser.getTenantCode(), billEntity.getBillCode(), "compareAR单上传重算单据");
        }
        // Any failure returns a summary message with the ids of the stored images, or a failure
        // status when every file failed, so the queue warning below is not shown.
        if (ValidatorUtil.isNotEmpty(failedList)) {
            String message = String.format("共上传%d条，其中%d条上传成功，%d条上传失败", resultList.size(), resultList.size() - failedList.size(), failedList.size());
            logger.info("compareInsertBillImage上传失败【{}】", failedList.stream().collect(Collectors.joining(",")));
            if (failedList.size() == resultList.size()) {
                return CommonResponse.failed("上传失败!");
            }
            return CommonResponse.ok(message, imageIds);
        }
        // The size comes from a static map filled by a listener; when the map has no entry, no
        // warning is given.
        Integer queueSize = MqQueueSizeListener.QUEUE_SIZE.get("imagePdfTransFormCallbackQueue");
        // 是否有pdf影像，并且当前堆积量大于预设阈值
        if (resultList.stream().anyMatch(dto -> FileTypeEnum.PDF.getCode().equals(dto.getFileType())) && queueSize != null && queueSize > pdfQueueSize) {
            // The warning keeps a success status and still returns the stored ids.
            return CommonResponse.ok(String.format(pdfQueueTips, queueSize,queueSize / pdfQueueTpm + 1), imageIds);
        }
        return CommonResponse.ok("上传成功!", imageIds);
    }
}
