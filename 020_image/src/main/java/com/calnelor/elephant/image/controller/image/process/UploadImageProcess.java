/*
 * Uploads files as new images for the current user's tenant and returns the created image IDs.
 * process maps the request to a DTO, lets UploadFacade fill system fields, and passes the file
 * list through checkZipFile, whose result is the list actually processed. For each file it stores
 * the stream, fills an ImageFile and an Image sharing one batch number, order number and
 * visibility flag, and hands both to executeUpload with the tenant's transform config. If every
 * storage upload fails the reply is a failure, if some fail it is ok with counts and IDs, and only
 * a fully stored batch containing a PDF may get a queue backlog hint instead of the plain success
 * text.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.UploadRequest;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.listener.MqQueueSizeListener;
import com.calnelor.elephant.image.mapper.UploadMapper;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.TransformScene;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class UploadImageProcess extends AbstractProcess<UploadRequest, List<Long>> {

    @Autowired
    private ImageFileService imageFileService;

    @Autowired
    private UploadFacade uploadFacade;

    @Autowired
    private UploadMapper uploadMapper;

    /**
     * Backlog size of the PDF transform queue above which the hint is returned; defaults to 1000.
     */
    @Value("${image.pdfQueue.threshold:1000}")
    private int pdfQueueSize;

    /**
     * Divisor that turns the queue size into the minute estimate; defaults to 90.
     */
    @Value("${image.pdfQueue.tpm:90}")
    private int pdfQueueTpm;

    /**
     * Format with two %s slots, filled with the queue size and the estimated minutes.
     */
    @Value("${image.pdfQueue.tips:当前pdf转换队列已积压%s条，预估等到时间%s分钟}")
    private String pdfQueueTips;

    /**
     * Only the system origin is required; the file list itself is not checked here.
     */
    @Override
    protected void check(UploadRequest request)  throws ValidationException{
        checkEmpty(request.getSystemOrig(), "系统来源不能为空!");
    }

    @Override
    protected CommonResponse<List<Long>> process(UploadRequest request)  throws RuntimeException{

        IAuthorizedUser user = UserInfoHolder.get();

        if(ValidatorUtil.isEmpty(user)){

            return CommonResponse.failed("用户信息获取失败!");
        }

        String batchNo = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999));//批量号
        // Defaults to code _0 unless the request supplies a value; held in a one-element array so
        // the lambda can read it.
        String[] isPublic = {IsPublic._0.getCode()};//私有共有标识

        if (ValidatorUtil.isNotEmpty(request.getIsPublic())) {

            isPublic[0] = request.getIsPublic();
        }

        //配置文件转换类型
        FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(user.getTenantId());

        List<Long> imageIds = new ArrayList<>();

        AtomicInteger index = new AtomicInteger();

        // The mapped DTO is filled with system fields from the user before any file is handled;
        // initImageFile and initImage later build each file's records from it.
        UploadImageRequestDto requestDto = uploadMapper.map(request);
        uploadFacade.initSystemField(requestDto, user);

        // The loop, the order numbers and the counts in the reply all refer to this returned list,
        // not to the request's own list.
        List<UploadImageDto> resultList = uploadFacade.checkZipFile(requestDto.getUploadImageDtoList(), user.getTenantId());
        List<String> failedList = new ArrayList<>();

        resultList.forEach(uploadImageDto -> {
            // The order is the sequence alone, with no parent prefix; a file whose upload fails
            // still consumes its position.
            String newFileOrder = ImageUtils.sequence(index.incrementAndGet(), resultList.size());
            ImageFile imageFile = uploadFacade.initImageFile(requestDto);
            imageFile.setTransformScene(TransformScene.TRANS_REC.getCode());
            String fileUrl = uploadFacade.getUploadImageUrl(user.getTenantId(), user.getId(), uploadImageDto.getFileStream(), uploadImageDto.getFileType(), imageFile);
            if (ValidatorUtil.isEmpty(fileUrl)) {
                failedList.add(uploadImageDto.getFileName() + uploadImageDto.getFileType());
                return;
            }

            // The suffix is taken from the stored URL, falling back to the declared file type when
            // the URL has none.
            String fileSuffix = ValidatorUtil.isNotEmpty(FileUtils.getFileSuffix(fileUrl))?FileUtils.getFileSuffix(fileUrl):uploadImageDto.getFileType();
            imageFile.setFileSuffix(fileSuffix);
            imageFile.setFileUrl(fileUrl);
            imageFile.setAttachmentName(uploadImageDto.getFileName());
            imageFile.setFileOrder(newFileOrder);
            imageFile.setIsPublic(isPublic[0]);
            imageFile.setBatchNo(batchNo);

            Image image = uploadFacade.initImage(requestDto);
            image.setFileUrl(fileUrl);
            image.setFileUrlHandle(fileUrl);
            image.setFileType(fileSuffix);
            image.setFileTypeHandle(fileSuffix);
            image.setFileOrder(newFileOrder);
            image.setIsPublic(isPublic[0]);
            image.setBatchNo(batchNo);
            image.setFileName(uploadImageDto.getFileName());
            //机构信息设置 存入image中
            image.setOrgId(request.getOrgId());
            image.setOrgCode(request.getOrgCode());
            image.setOrgName(request.getOrgName());

            // Only non-empty IDs are kept, so a file whose executeUpload returns nothing is
            // counted neither in imageIds nor in failedList.
            Long imageId = uploadFacade.executeUpload(null, fileSuffix, image, imageFile, fileTransformTypeConfig);
            if (ValidatorUtil.isNotEmpty(imageId)) {
                imageIds.add(imageId);
            }
        });

        if (ValidatorUtil.isNotEmpty(failedList)) {
            // E.g. 4 files with 1 failure give 共上传4条，其中3条上传成功，1条上传失败.
            String message = String.format("共上传%d条，其中%d条上传成功，%d条上传失败", resultList.size(), resultList.size() - failedList.size(), failedList.size());
            logger.info("upload上传失败【{}】", failedList.stream().collect(Collectors.joining(",")));
            // When every file fails a plain failure status is returned.
            if (failedList.size() == resultList.size()) {
                return CommonResponse.failed("上传失败!");
            }
            // A partial failure returns here with the ID list, and the queue backlog hint is skipped.
            return CommonResponse.ok(message, imageIds);
        }

        //MqQueueSizeListener.QUEUE_SIZE.get("imagePdfTransFormCallbackQueue")判断当前mq的堆积量
        Integer queueSize = MqQueueSizeListener.QUEUE_SIZE.get("imagePdfTransFormCallbackQueue");

        //存在pdf并且当前队列大于阈值，提示队列堆积
        if (resultList.stream().anyMatch(dto -> FileTypeEnum.PDF.getCode().equals(dto.getFileType()))
                && queueSize != null && queueSize > pdfQueueSize) {

            // Reached only when a file's declared type equals the PDF code and the queue size is
            // known and above the threshold; e.g. 1500 with divisor 90 gives 1500/90+1 = 16+1 = 17
            // minutes, since integer division rounds down first.
            return CommonResponse.ok(String.format(pdfQueueTips, queueSize, queueSize / pdfQueueTpm + 1), imageIds);
        }

        return CommonResponse.ok("上传成功", imageIds);
    }
}
