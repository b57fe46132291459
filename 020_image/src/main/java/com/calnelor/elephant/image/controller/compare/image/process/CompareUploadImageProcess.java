/*
 * Uploads files for the compare flow and records each one as an image plus an image file. process
 * checks for a logged-in user, builds a batch number and public flag, maps the request into an
 * UploadImageRequestDto, fills its system fields and runs its file list through checkZipFile. For
 * each resulting file it stores the stream to get a url, fills an ImageFile and an Image from that
 * url and the request, and passes both to CompareUploadFacade.executeUpload with the tenant's file
 * transform config, collecting the returned ids. The response then reports a partial or total
 * failure, a PDF queue backlog hint, or plain success.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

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
import com.calnelor.elephant.image.core.facade.application.compare.collect.upload.CompareUploadFacade;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.listener.MqQueueSizeListener;
import com.calnelor.elephant.image.mapper.UploadMapper;
import com.calnelor.imagesaas.dict.IsPublic;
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
public class CompareUploadImageProcess extends AbstractProcess<UploadRequest, List<Long>> {

    @Autowired
    private ImageFileService imageFileService;
    @Autowired
    private UploadFacade uploadFacade;
    @Autowired
    private CompareUploadFacade compareUploadFacade;
    @Autowired
    private UploadMapper uploadMapper;

    /**
     * When more PDF transforms than this are queued, the backlog message is returned; the default
     * is 1000.
     */
    @Value("${image.pdfQueue.threshold:1000}")
    private int pdfQueueSize;
    /**
     * Divisor used to turn the queue size into estimated minutes; the default is 90.
     */
    @Value("${image.pdfQueue.tpm:90}")
    private int pdfQueueTpm;
    /**
     * Format string with two %s slots: the queue size first, then the estimated minutes.
     */
    @Value("${image.pdfQueue.tips:当前pdf转换队列已积压%s条，预估等到时间%s分钟}")
    private String pdfQueueTips;

    @Override
    protected void check(UploadRequest request) throws ValidationException {
        // The system origin is the only field this check requires.
        checkEmpty(request.getSystemOrig(), "系统来源不能为空!");
    }

    @Override
    protected CommonResponse<List<Long>> process(UploadRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (ValidatorUtil.isEmpty(authorizedUser)) {
            return CommonResponse.failed("用户信息获取失败!");
        }

        // The random number is appended as text after the millisecond timestamp, so a timestamp of
        // 1000 and a random 42 give "100042".
        String batchNo = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999));
        // Kept in a one-element array because it is reassigned after declaration and then read
        // inside the lambda; it defaults to IsPublic._0 unless the request supplies a value.
        String[] isPublic = {IsPublic._0.getCode()};
        if (ValidatorUtil.isNotEmpty(request.getIsPublic())) {
            isPublic[0] = request.getIsPublic();
        }

        // 可处理图片格式配置
        FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(authorizedUser.getTenantId());

        List<Long> imageIds = new ArrayList<>();
        AtomicInteger index = new AtomicInteger();


        UploadImageRequestDto requestDto = uploadMapper.map(request);

        // 系统字段
        uploadFacade.initSystemField(requestDto, authorizedUser);

        // Counts, file orders and the PDF check below all use the list returned here, not the
        // mapped request's list.
        List<UploadImageDto> resultList = uploadFacade.checkZipFile(requestDto.getUploadImageDtoList(), authorizedUser.getTenantId());

        List<String> failedList = new ArrayList<>();
        resultList.forEach(imageDto -> {
            // The position is 1-based and advances even for files that fail to upload, so the
            // orders of stored files can have gaps.
            String newFileOrder = ImageUtils.sequence(index.incrementAndGet(), resultList.size());

            // image_file
            ImageFile imageFile = uploadFacade.initImageFile(requestDto);
            String fileUrl = uploadFacade.getUploadImageUrl(authorizedUser.getTenantId(), authorizedUser.getId(), imageDto.getFileStream(), imageDto.getFileType(), imageFile);
            // An empty url marks the file as failed, records its name plus type for the log and
            // saves no records for it.
            if (ValidatorUtil.isEmpty(fileUrl)) {
                failedList.add(imageDto.getFileName() + imageDto.getFileType());
                return;
            }
            // The suffix taken from the stored url wins; the declared file type is used only when
            // no suffix can be read.
            String fileSuffix = ValidatorUtil.isNotEmpty(FileUtils.getFileSuffix(fileUrl)) ? FileUtils.getFileSuffix(fileUrl) : imageDto.getFileType();
            imageFile.setFileSuffix(fileSuffix);
            imageFile.setFileUrl(fileUrl);
            imageFile.setAttachmentName(imageDto.getFileName());
            imageFile.setFileOrder(newFileOrder);
            imageFile.setIsPublic(isPublic[0]);
            imageFile.setBatchNo(batchNo);

            // image
            Image image = uploadFacade.initImage(requestDto);
            // The original and handled url and type start out identical.
            image.setFileUrl(fileUrl);
            image.setFileUrlHandle(fileUrl);
            image.setFileType(fileSuffix);
            image.setFileTypeHandle(fileSuffix);
            image.setFileOrder(newFileOrder);
            image.setIsPublic(isPublic[0]);
            image.setBatchNo(batchNo);
            image.setFileName(imageDto.getFileName());
            image.setOrgId(request.getOrgId());
            image.setOrgCode(request.getOrgCode());
            image.setOrgName(request.getOrgName());

            Long imageId = compareUploadFacade.executeUpload(null, fileSuffix, image, imageFile, fileTransformTypeConfig);
            // An empty id is left out of the result but not counted as failed, so it only shows up
            // as a shorter id list.
            if (ValidatorUtil.isNotEmpty(imageId)) {
                imageIds.add(imageId);
            }
        });
        // 上传失败文件
        if (ValidatorUtil.isNotEmpty(failedList)) {
            // E.g. 5 files with 2 failures gives 5 total, 3 succeeded, 2 failed. This path returns
            // the ids of the uploads that succeeded.
            String message = String.format("共上传%d条，其中%d条上传成功，%d条上传失败", resultList.size(), (resultList.size() - failedList.size()), failedList.size());
            logger.info("upload上传失败【{}】", failedList.stream().collect(Collectors.joining(",")));
            // If every file failed, the response is a failure with no ids.
            if (failedList.size() == resultList.size()) {
                return CommonResponse.failed("上传失败!");
            }
            return CommonResponse.ok(message, imageIds);
        }

        // Read from a static map on the listener; null when no size is recorded under this queue
        // name, which skips the backlog message.
        Integer queueSize = MqQueueSizeListener.QUEUE_SIZE.get("imagePdfTransFormCallbackQueue");

        boolean isHasPdf = resultList.stream().anyMatch(dto -> FileTypeEnum.PDF.getCode().equals(dto.getFileType()));
        // For example, a queue of 1800 with threshold 1000 and divisor 90 gives 1800/90+1 = 21
        // minutes; integer division rounds down before the 1 is added.
        if (isHasPdf && queueSize != null && queueSize > this.pdfQueueSize) {
            return CommonResponse.ok(String.format(this.pdfQueueTips, queueSize, (queueSize / this.pdfQueueTpm + 1)), imageIds);
        }

        return CommonResponse.ok("上传成功", imageIds);
    }
}
