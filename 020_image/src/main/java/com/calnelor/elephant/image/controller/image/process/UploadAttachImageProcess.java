/*
 * Uploads a batch of files as attachments under an existing parent image and links each one to the
 * parent's ticket. process reads the current user, loads the parent image and its ticket rows,
 * then for each file stores it, builds an attachment Image that copies bill and visibility data
 * from the parent, saves it and saves a ticket attachment pointing at the first ticket row. After
 * the loop it checks the ticket for field exceptions, updates the ticket and the warning data when
 * the check returns changes, and refreshes bill info when the ticket carries a bill code. Files
 * whose upload returns no URL are counted in the reply message, while a failed save throws and
 * ends the loop.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.UploadRequest;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields.ExtFieldsReceiveFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.ImageStatus;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class UploadAttachImageProcess extends AbstractProcess<UploadRequest, Boolean> {
    @Autowired
    private ImageService imageService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ExtFieldsReceiveFacade extFieldsReceiveFacade;

    @Autowired
    private UploadFacade uploadFacade;

    @Autowired
    private BillImageTicketService billImageTicketService;

    /**
     * Rejects a request with no files or no parent image ID; process relies on both, using the ID
     * for the lookups and the list size for order numbering.
     */
    @Override
    protected void check(UploadRequest request) throws ValidationException{

        checkEmpty(request.getUploadImageDTOList(),"影像数据不能为空!");

        checkEmpty(request.getParentImageId(),"父影像ID不能为空!");

    }

    @Override
    protected CommonResponse<Boolean> process(UploadRequest request) throws RuntimeException {


        // The user is read from the current context; every lookup and every saved record below is
        // scoped to its tenant ID.
        IAuthorizedUser user = UserInfoHolder.get();

        if(ValidatorUtil.isEmpty(user)){

            return CommonResponse.failed("用户信息获取失败!");
        }

        // The parent is looked up within the user's tenant, so a parent that belongs to another
        // tenant is reported as missing.
        ImageEntity imageEntity = imageService.selectOne(user.getTenantId(),request.getParentImageId());

        if(ValidatorUtil.isEmpty(imageEntity)){

            return CommonResponse.failed("父影像数据不存在!");
        }


        //99,附件
        if(ValidatorUtil.isNotEmpty(imageEntity.getImageType())&& ImageType._99.getCode().equals(imageEntity.getImageType().toString())){

            // Attachments cannot nest: a parent whose type code equals the attachment type _99 is
            // rejected, while a parent with no type passes.
            return CommonResponse.failed("当前影像类型为附件，不可上传附件!");
        }


        // Tickets are queried for the parent ID alone; only the first returned row is used later,
        // so any further rows are ignored.
        List<Map<String,Object>> ticketMapList = ticketService.selectTicketByImageIds(user.getTenantId(), Arrays.asList(request.getParentImageId()));

        if(ValidatorUtil.isEmpty(ticketMapList)){

            return CommonResponse.failed("父影像对应的单证数据不存在!");
        }

        // Kept in a one-element array that the lambda reads; each child's order is this parent
        // order with a sequence part appended.
        String[] fileOrder = {imageEntity.getFileOrder()};

        JSONObject ticketJson = BeanUtils.convertJSON(ticketMapList.get(0));

        // Batch number shared by every file of this request, built by concatenating the current
        // millis and a random int, e.g. millis 123 and random 45 give "12345".
        String batchNo = System.currentTimeMillis()+ String.valueOf(RandomUtil.randomInt(99999));


        // Incremented before use, so the first file gets position 1; failed uploads also consume a
        // position, leaving gaps in the saved order numbers.
        AtomicInteger index = new AtomicInteger();
        // Collects name plus type of each file whose storage upload returned no URL.
        List<String> failedList = new ArrayList<>();

        request.getUploadImageDTOList().forEach(uploadImageDTO -> {
            // The sequence part is computed from both the file's position and the total number of
            // files in the request.
            String newFileOrder = fileOrder[0] +ImageUtils.sequence(index.incrementAndGet(), request.getUploadImageDTOList().size());

            // Stores the file stream and returns its URL; here a new empty ImageFile is passed,
            // unlike UploadImageProcess, which fills one first.
            String fileUrl = uploadFacade.getUploadImageUrl(user.getTenantId(),
                    user.getId(),
                    uploadImageDTO.getFileStream(),
                    uploadImageDTO.getFileType(),
                    new ImageFile());

            if (ValidatorUtil.isEmpty(fileUrl)) {
                failedList.add(uploadImageDTO.getFileName() + uploadImageDTO.getFileType());
                // Inside forEach this return only skips the current file; the loop continues with
                // the next one.
                return;
            }

            String fileSuffix = FileUtils.getFileSuffix(fileUrl);


            Image entity = new Image();
            entity.setBatchNo(batchNo);
            entity.setFileOrder(newFileOrder);
            entity.setStatus(ImageStatus._1.getCode());
            entity.setIsManualUnhook(YesNo._0.getCode());
            entity.setExceptionStatus(YesNo._0.getCode());
            entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode().toString());
            entity.setFileUrlLocal("-");
            entity.setFileName(uploadImageDTO.getFileName());
            entity.setFileUrl(fileUrl);
            entity.setFileType(fileSuffix);
            entity.setFileTypeHandle(fileSuffix);
            entity.setFileUrlHandle(fileUrl);
            entity.setTenantId(user.getTenantId());
            entity.setIsPublic(imageEntity.getIsPublic().toString());
            entity.setCreateUserCode(user.getUserCode());
            entity.setCreateUserId(user.getId());
            entity.setCreateUserName(user.getUsername());

            // Recognition is set to finished and OCR to not needed; with type _99 and the
            // ticket-attachment code below this marks the record as an attachment, linked to the
            // parent through ticketImageId.
            entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode().toString());
            entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());

            entity.setImageSource(request.getSystemOrig());
            entity.setBillEntityCode(imageEntity.getBillEntityCode());
            entity.setSerialNumber(imageEntity.getSerialNumber());
            entity.setBillCode(imageEntity.getBillCode());
            entity.setImageType(ImageType._99.getCode());
            entity.setTicketCode(EntityMeta.TicketAttachment.code());
            entity.setTicketImageId(imageEntity.getId());
            entity.setCalculateStatus(CalculateStatus._1.getCode());

            // The entity becomes a JSON map so tenant extension fields from request.getExt can be
            // merged in; putAll overwrites any entity key of the same name.
            JSONObject json = BeanUtils.convertJSON(entity);

            if (ValidatorUtil.isNotEmpty(request.getExt())) {

                json.putAll(extFieldsReceiveFacade.getExtFields(user.getTenantId(), ReceiveFilterEnums.IMAGE, request.getExt()));
            }

            // One record is saved per call and its new ID is read from index 0; an empty result
            // throws, which stops the remaining files.
            List<Long> imageIds = imageService.saveForMap(Arrays.asList(json));

            if (ValidatorUtil.isEmpty(imageIds)) {

                throw new ElephantException("保存影像失败");
            }

            // Rebuilds an Image from the merged map so extension fields are carried along, then
            // sets creator, creation time and the saved ID before the ticket link is written.
            Image image = Image.fromOQSMap(json);
            image.setCreateUserId(entity.getCreateUserId());
            image.setCreateUserName(entity.getCreateUserName());
            image.setCreateTime(LocalDateTime.now());
            image.setId(imageIds.get(0));

            Map<String,Object> ticket = new HashMap<>();

            // Links the attachment to the first ticket row's ID under the key
            // "ticketOTMTicket.id"; a failed save throws after logging the image ID.
            ticket.put("ticketOTMTicket.id",ticketJson.getLong(EntityMeta.Ticket.ID.code()));

            Long ticketId = uploadFacade.saveTicketAttach(image,ticket,EntityMeta.TicketAttachment.code());

            if (ValidatorUtil.isEmpty(ticketId)) {
                logger.error("保存单证失败,影像ID：{}", imageIds.get(0));
                throw new ElephantException("保存单证失败");
            }

        });

        //校验单证字段异常
        JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(user.getTenantId(),ticketJson);

        // The check returns the ticket fields to change; when it returns any, the ticket is
        // updated by its ID and ticket code.
        if(ValidatorUtil.isNotEmpty(updateJson)){


            Integer count = ticketService.updateTicketByParam(ticketJson.getLong(EntityMeta.Ticket.ID.code()),
                    ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code()),
                    updateJson);


            // Warning data is refreshed only when the update changed at least one row, first for
            // the related records and then for the image, using the image ID stored on the ticket.
            if(count > 0){

                //重新校验单证字段异常，更新多条数据关联表的异常告警字段
                long imageId = ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code());

                billImageTicketService.updateManyExceWarnData(imageId);

                billImageTicketService.updateImageExceWarnData(user.getTenantId(),imageId);
            }
        }

        // Bill info is refreshed whenever the ticket has a bill code, whether or not a ticket
        // update happened above.
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        if(ValidatorUtil.isNotEmpty(billCode)){

            billImageTicketService.updateRecogBillInfo(user.getTenantId(),billCode);
        }

        // Any failure still returns ok with counts, e.g. 5 files with 2 failures give
        // 共上传5条，其中3条上传成功，2条上传失败; unlike UploadImageProcess, even a batch where every file failed
        // is reported as ok.
        if (ValidatorUtil.isNotEmpty(failedList)) {
            String message = String.format("共上传%d条，其中%d条上传成功，%d条上传失败", request.getUploadImageDTOList().size(),
                    request.getUploadImageDTOList().size() - failedList.size(), failedList.size());
            logger.info("uploadAttachImage上传失败【{}】", failedList.stream().collect(Collectors.joining(",")));
            return CommonResponse.ok(message);
        }

        return CommonResponse.ok("上传成功");
    }
}
