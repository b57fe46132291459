/*
 * Adds uploaded files as new images on an existing bill owned by the current user's tenant. The
 * check step requires a bill code and file entries that have a stream and a known file type. The
 * process step loads the bill and accepts only four data statuses. It then uploads each file and
 * builds a matching ImageFile and Image that share one batch number, a public flag and an order
 * derived from an optional parent image, and saves the pair through executeUpload. After the loop,
 * AR bills are rechecked, and a submitted bill with at least one stored file goes back to
 * to-be-submitted. The reply reports partial failure, PDF queue backlog or success.
 */
package com.calnelor.elephant.image.controller.image.process.insertbillimage;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageDTO;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.collect.bill.BillFacade;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.listener.MqQueueSizeListener;
import com.calnelor.elephant.image.mapper.UploadMapper;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.SettlementType;
import com.calnelor.imagesaas.dict.TransformScene;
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

@Service
@Dispatch(isDefault = true)
public class DefaultInsertBillImageProcess extends AbstractProcess<InsertBillImageRequest, List<Long>> {

    @Autowired
    private BillFacade billFacade;

    @Autowired
    private ImageFileService imageFileService;

    @Autowired
    private UploadFacade uploadFacade;

    @Autowired
    private UploadMapper uploadMapper;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private BaseBillService baseBillService;

    /**
     * PDF conversion queue length above which the reply warns about the backlog; the default is
     * 1000.
     */
    @Value("${image.pdfQueue.threshold:1000}")
    private int pdfQueueSize;

    /**
     * Conversion rate per minute used to estimate the wait; the default is 90.
     */
    @Value("${image.pdfQueue.tpm:90}")
    private int pdfQueueTpm;

    /**
     * Format string with two %s slots: the queue length, then the estimated minutes.
     */
    @Value("${image.pdfQueue.tips:当前pdf转换队列已积压%s条，预估等到时间%s分钟}")
    private String pdfQueueTips;


    @Override
    protected void check(InsertBillImageRequest param) throws ValidationException {
        checkEmpty(param.getBillCode(), "单据CODE不能为空");
        checkEmpty(param.getInsertImageDTOList(), "操作对象不能为空");
        for (InsertImageDTO entity : param.getInsertImageDTOList()) {
            checkEmpty(entity.getFileStream(), "文件流不能为空");
            checkEmpty(entity.getFileType(), "文件类型不能为空");
            // A type code that fromCode cannot resolve fails the check, with the code added to the
            // message.
            FileTypeEnum fileTypeEnum = FileTypeEnum.fromCode(entity.getFileType());
            checkEmpty(fileTypeEnum, "不支持该类型文件" + entity.getFileType());
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(InsertBillImageRequest param) throws RuntimeException {
        // Every later call uses this user's tenant, so a missing user stops the request before any
        // lookup.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (ValidatorUtil.isEmpty(authorizedUser)) {
            return CommonResponse.failed("用户信息获取失败!");
        }
        //获取单据信息
        BaseBill billEntity = billFacade.selectBaseBillByCode(authorizedUser.getTenantId(), param.getBillCode(), EntityMeta.BaseBill.code());
        if (ValidatorUtil.isEmpty(billEntity)) {
            return CommonResponse.failed("上传失败,该单据不存在!");
        }
        // Only these four status codes allow extra uploads; any other status is rejected before
        // anything is uploaded.
        if (!Arrays.asList(BillDataStatus._0.getCode(), BillDataStatus._2.getCode(), BillDataStatus._6.getCode(), BillDataStatus._4.getCode()).contains(billEntity.getBillDataStatus())) {
            return CommonResponse.failed("单据非待提交/暂挂起/已提交/已退回状态不可补扫上传影像");
        }

        // The millisecond clock and the random number are joined as text without padding, so 1000
        // and 42 give "100042" and the length can vary.
        String batchNo = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999));
        // One-element arrays let the forEach lambda read values that are changed after they are
        // declared. A public flag on the request overrides the bill's flag, and "" is used when
        // neither is set.
        String[] isPublic = {ValidatorUtil.isNotEmpty(billEntity.getIsPublic()) ? billEntity.getIsPublic() : ""};
        if (ValidatorUtil.isNotEmpty(param.getIsPublic())) {
            isPublic[0] = param.getIsPublic().toString();
        }
        //获取父影像
        Image parentImage = uploadFacade.getInsertImage(authorizedUser.getTenantId(), param.getParentImageId(), billEntity.getBillCode(), EntityMeta.Image.code());
        // The parent's file order is the prefix for every new order; with no parent the prefix is
        // empty.
        String[] fileOrder = {""};
        if (ValidatorUtil.isNotEmpty(parentImage)) {
            fileOrder[0] = parentImage.getFileOrder();
        }
        //获取目标图片类型转换
        FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(authorizedUser.getTenantId());
        List<Long> imageIds = new ArrayList<>();
        AtomicInteger index = new AtomicInteger();
        UploadImageRequestDto requestDto = uploadMapper.map(param);
        //初始化参数
        uploadFacade.initSystemField(requestDto, authorizedUser);
        // The list returned here, not the request list, is what gets uploaded, numbered and
        // counted in the replies.
        List<UploadImageDto> resultList = uploadFacade.checkZipFile(requestDto.getUploadImageDtoList(), authorizedUser.getTenantId());
        if (ValidatorUtil.isNotEmpty(parentImage)) {
            // The parent's order is updated with the full count before any upload runs, so that
            // count also includes files that fail later.
            uploadFacade.updateFileOrder(parentImage.getId(), fileOrder[0], resultList.size(), EntityMeta.Image.code());
        }
        List<String> failedList = new ArrayList<>();
        resultList.forEach(imageDto -> {
            // The index starts at 1, and each order is the parent prefix plus
            // ImageUtils.sequence(position, total).
            String newFileOrder = fileOrder[0] + ImageUtils.sequence(index.incrementAndGet(), resultList.size());
            ImageFile imageFile = uploadFacade.initImageFile(requestDto);
            //设置识别场景
            imageFile.setTransformScene(TransformScene.TRANS_REC.getCode());
            String fileUrl = uploadFacade.getUploadImageUrl(authorizedUser.getTenantId(), authorizedUser.getId(), imageDto.getFileStream(), imageDto.getFileType(), imageFile);
            // A missing URL records the name and type as a failure, and return skips only this
            // file.
            if (ValidatorUtil.isEmpty(fileUrl)) {
                failedList.add(imageDto.getFileName() + imageDto.getFileType());
                return;
            }
            // The suffix is taken from the stored URL when it has one; otherwise the declared file
            // type is used.
            String fileSuffix = (ValidatorUtil.isNotEmpty(FileUtils.getFileSuffix(fileUrl)) ? FileUtils.getFileSuffix(fileUrl) : imageDto.getFileType());
            imageFile.setFileSuffix(fileSuffix);
            imageFile.setFileUrl(fileUrl);
            imageFile.setAttachmentName(imageDto.getFileName());
            imageFile.setFileOrder(newFileOrder);
            imageFile.setIsPublic(isPublic[0]);
            imageFile.setBatchNo(batchNo);
            imageFile.setBillEntityCode(billEntity.getBillTypeCode());
            imageFile.setBillCode(billEntity.getBillCode());
            Image image = uploadFacade.initImage(requestDto);
            image.setFileUrl(fileUrl);
            image.setFileUrlHandle(fileUrl);
            image.setFileType(fileSuffix);
            image.setFileTypeHandle(fileSuffix);
            image.setFileOrder(newFileOrder);
            image.setIsPublic(isPublic[0]);
            image.setBatchNo(batchNo);
            image.setFileName(imageDto.getFileName());
            image.setBillEntityCode(billEntity.getBillTypeCode());
            image.setBillCode(billEntity.getBillCode());
            setOrgId(image, billEntity);
            Long imageId = uploadFacade.executeUpload(billEntity, fileSuffix, image, imageFile, fileTransformTypeConfig);
            // Only non-empty ids are returned. A file whose executeUpload gives no id is in
            // neither imageIds nor failedList.
            if (ValidatorUtil.isNotEmpty(imageId)) {
                imageIds.add(imageId);
            }
        });
        //如果是应收结算单，则重算一下
        if (SettlementType.AR.getCode().equals(billEntity.getSettlementType())) {
            uploadFacade.reCheckBill(authorizedUser.getTenantId(), authorizedUser.getTenantCode(), billEntity.getBillCode(), "AR单上传重算单据");
        }

        //如果单据是【已提交】的，需要把单据状态更新为待提交
        if (resultList.size() - failedList.size() > 0 && BillDataStatusEnum.fromCode(Integer.valueOf(billEntity.getBillDataStatus())) == BillDataStatusEnum.BEEN_SUBMIT) {
            JSONObject update = new JSONObject();
            update.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
            baseBillService.updateByBillIdSelective(billEntity.getId(), update);
        }

        // The failure replies return before the PDF backlog check, so a backlog warning appears
        // only when every file got a URL.
        if (ValidatorUtil.isNotEmpty(failedList)) {
            String message = String.format("共上传%d条，其中%d条上传成功，%d条上传失败", resultList.size(), resultList.size() - failedList.size(), failedList.size());
            logger.info("insertBillImage上传失败【{}】", failedList.stream().collect(Collectors.joining(",")));
            // A partial failure answers ok with the ids of the stored images; when every file
            // failed a plain failure status is returned.
            if (failedList.size() == resultList.size()) {
                return CommonResponse.failed("上传失败!");
            }
            return CommonResponse.ok(message, imageIds);
        }


        // QUEUE_SIZE is read as a shared static map; a null value means no size is recorded, and
        // then the warning is skipped.
        Integer queueSize = MqQueueSizeListener.QUEUE_SIZE.get("imagePdfTransFormCallbackQueue");
        boolean isPdf = resultList.stream().anyMatch(r -> FileTypeEnum.PDF.getCode().equals(r.getFileType()));

        if (isPdf && queueSize != null && queueSize > pdfQueueSize) {
            // The wait is found by integer division plus one: 1850 queued at 90 per minute gives
            // 1850/90 + 1 = 21 minutes.
            return CommonResponse.ok(String.format(pdfQueueTips, queueSize, queueSize / pdfQueueTpm + 1), imageIds);
        }

        return CommonResponse.ok("上传成功!", imageIds);
    }


    /**
     * Copies the org id, code and name from the bill only when the tenant's
     * IS_CHECK_N_VAT_PERMISSION setting equals YES; an unset setting falls back to NO. This runs
     * once per file, so the setting is read for every image.
     */
    protected void setOrgId(Image image, BaseBill billEntity) {
        //配置了校验税号权限才设置主体信息
        Integer checkNVatPermissionValue = configSettingsService.select(
                billEntity.getTenantId(),
                EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(),
                Integer.class,
                YesOrNoEnum.NO.getCode()
        );
        if (YesOrNoEnum.YES.getCode().equals(checkNVatPermissionValue)) {
            image.setOrgId(billEntity.getOrgId());
            image.setOrgCode(billEntity.getOrgCode());
            image.setOrgName(billEntity.getOrgName());
        }

    }
}
