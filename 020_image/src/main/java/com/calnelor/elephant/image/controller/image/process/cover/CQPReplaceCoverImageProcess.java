/*
 * Replaces the cover images of one existing bill after a rescan. process rejects the request when
 * the bill still waits for resubmission or when the new covers lack a bill code, span several
 * bills or resolve to a different code than the request; most of these rejections also notify the
 * user. Otherwise dtoMap normalizes the images, billMap enriches them from the stored bills, the
 * old covers are deleted, and saveImages updates each bill row, posts a websocket notice through
 * updateBill, saves the images and links the first one back to its bill. Tenant and user come from
 * UserInfoHolder throughout.
 */
package com.calnelor.elephant.image.controller.image.process.cover;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.cqp.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Marked with tenant code CQP for Dispatch; it overrides check and process of
 * DefaultReplaceCoverImageProcess.
 */
@Dispatch(tenantCode = "CQP")
@Service
public class CQPReplaceCoverImageProcess extends DefaultReplaceCoverImageProcess {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private NotificationUtils notificationUtils;

    @Autowired
    private BillImageTicketService billImageTicketService;

    /**
     * Requires a non-empty image list and an original bill code; process reads both with no null
     * checks of its own, calling getEntities().get(0) and getBillCode().equals.
     */
    @Override
    protected void check(UpdateImageRequest request) throws ValidationException {
        checkEmpty(request.getEntities(),"封面不能为空");
        checkEmpty(request.getBillCode(),"原业务单号不能为空 ");
        checkEmpty(request.getEntities(),"封面不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateImageRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        //校验是否需要重发单据推经办人
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
        // Blocks the replacement while a returned bill of back type NO_UPLOAD has not been pushed
        // again; when no bill is found, this guard is skipped.
        if(ValidatorUtil.isNotEmpty(baseBillEntity)
                && YesOrNoEnum.NO.getCode().equals(baseBillEntity.getIsPushBill())
                && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.NO_UPLOAD.getCode().equals(baseBillEntity.getBackType())) {
            return CommonResponse.failed("请等待经办人重新提交单据后，再次尝试操作。");
        }

        // 判断封面中是否有业务单号不存在的情况
        long exsitemptybillcode = request.getEntities().stream().filter(r -> ValidatorUtil.isEmpty(r.getBillCode())).count();
        // Mixed case, where only some images carry a code: 3 images with 1 empty code gives 1,
        // which is above 0 and below 3.
        if(exsitemptybillcode > 0 && exsitemptybillcode < request.getEntities().size()) {
            String failMessage = "替扫封面时，含有非封面的发票或附件，此次替扫不生效";
            String message = sendMessage(request.getBillCode(), authorizedUser, "替扫封面时，含有非封面的发票或附件，此次替扫不生效");
            return CommonResponse.failed(message);
        }

        // 封面中业务单号全为空
        if (exsitemptybillcode > 0 && exsitemptybillcode == request.getEntities().size()) {
            // Every image lacks a bill code, so there is no bill header to match.
            String failMessage = "替扫封面时，没有单据头信息，此次替扫不生效";
            String message = sendMessage(request.getBillCode(), authorizedUser, "替扫封面时，没有单据头信息，此次替扫不生效");
            return CommonResponse.failed(message);
        }

        //封面生效的不止一种单据时，不生效
        long count = request.getEntities().stream().map(r -> r.getBillCode()).distinct().count();
        // Empty codes were rejected above, so only non-empty codes reach here; distinct counts raw
        // codes before regex normalization, so two codes that would reduce to the same bill still
        // count as two.
        if(count > 1 ) {
            String failMessage = "替扫封面时，含有多张单据信息，此次替扫不生效，请核实后重新替扫";
            String message = sendMessage(request.getBillCode(), authorizedUser, "替扫封面时，含有多张单据信息，此次替扫不生效，请核实后重新替扫");
            return CommonResponse.failed(message);
        }

        //识别单号与传入单号不一样时，不能生效；
        String ocrBillCode = request.getEntities().get(0).getBillCode();
        // The setting holds comma-separated patterns; the first pattern that finds a match
        // replaces the code with its group 1, so a pattern (\w+)_\d+ turns AB12_3 into AB12, and a
        // pattern with no group throws. Only the first image is read because the step above proved
        // all share one code.
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(),"bill_code_regex_split");
        if(ValidatorUtil.isNotEmpty(regexSplit)) {
            for(String reg : regexSplit.split(",")) {
                Pattern pattern = Pattern.compile(reg);
                Matcher matcher = pattern.matcher(ocrBillCode);
                if(matcher.find()) {
                    ocrBillCode = matcher.group(1);
                    break;
                }
            }
        }
        // The normalized code must equal the request code exactly, case included.
        if(!request.getBillCode().equals(ocrBillCode)) {
            String failMessage = "替扫封面时，单据号与之前的不一致，此次替扫不生效";
            String message = sendMessage(request.getBillCode(), authorizedUser, "替扫封面时，单据号与之前的不一致，此次替扫不生效");
            return CommonResponse.failed(message);
        }

        // 封面检查
        List<ImageEntity> entity = imageService.selectCoversByBillCode(authorizedUser.getTenantId(), request.getBillCode());
        // A null or empty result is rejected here, so entity.get(0) below always has an element.
        if(entity == null || entity.isEmpty()) {
            // Unlike the code checks above, this failure sends no notification.
            return CommonResponse.failed("当前单据没有封面无法替换");
        }

        // Both calls mutate the request DTOs in place, so they must run before saveImages
        // serializes them.
        Map<String,List<ImageDTO>> dtoMap = dtoMap(request.getEntities()); //转换
        Map<String, BaseBillEntity> billMap = billMap(dtoMap); //查询单据

        // 删除原封面
        List<Long> daleteImageIds = entity.stream().map(r -> r.getId()).collect(Collectors.toList());
        // Ids of all covers found for the bill are deleted before the new ones are saved.
        billImageTicketService.deleteImages(authorizedUser.getTenantId(), daleteImageIds);

        // Subtracted from each bill's image count in saveImages: 3 old and 2 new gives 1, so a
        // count of 10 becomes 9; 1 old and 2 new gives -1, raising 10 to 11.
        int newCoverCount = entity.size() - request.getEntities().size();
        // New covers take the file order of the first cover found.
        saveImages(dtoMap,billMap, newCoverCount, entity.get(0).getFileOrder());

        // Reads the bill loaded at the start, not the copy saveImages updated, and marks it as
        // having a cover when it was returned with back type NO_UPLOAD.
        if (BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.NO_UPLOAD.getCode().equals(baseBillEntity.getBackType())) {
            JSONObject update = new JSONObject();
            update.put("is_cover", YesOrNoEnum.YES.getCode());
            baseBillService.updateByBillIdSelective(baseBillEntity.getId(), update);
        }

        // The ids returned by saveImages are not used.
        return CommonResponse.ok("成功");
    }

    /**
     * Rewrites each DTO in place as a bill image that needs no OCR, is already recognized and is
     * counted, normalizes its code with the same regex setting and groups it under that code.
     * LinkedHashMap keeps first-seen order, which becomes the order bills are updated and images
     * built.
     */
    private Map<String,List<ImageDTO>> dtoMap(List<ImageDTO> entities) {
        Map<String,List<ImageDTO>> dtoMap = new LinkedHashMap<>(); //原业务单号
        String billCode = "-";
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(),"bill_code_regex_split");
        for(ImageDTO entity : entities) {
            billCode = entity.getBillCode();
            entity.setImageType(ImageTypeEnum.BILL.getCode());
            entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
            entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
            entity.setCalculateStatus(YesOrNoEnum.YES.getCode());
            if(ValidatorUtil.isNotEmpty(regexSplit)) {
                for(String reg : regexSplit.split(",")) {
                    Pattern pattern = Pattern.compile(reg);
                    Matcher matcher = pattern.matcher(billCode);
                    if(matcher.find()){
                        billCode = matcher.group(1);
                        break;
                    }
                }
            }
            // DTOs whose codes reduce to the same value share one list.
            if (!dtoMap.containsKey(billCode)) dtoMap.put(billCode,new ArrayList<ImageDTO>());
            dtoMap.get(billCode).add(entity);

            // Writing the normalized code back keeps the DTO's own code equal to its map key for
            // the lookups in billMap and saveImages.
            entity.setBillCode(billCode);
        }
        return dtoMap;
    }

    /**
     * Loads the stored bills for all non-empty keys in one query and copies org id, code, name and
     * bill type code onto the DTOs of each found bill. Returns an empty map when no key is
     * non-empty; a key with no stored bill gets no entry.
     */
    private Map<String, BaseBillEntity> billMap(Map<String,List<ImageDTO>> dtoMap) {

        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());

        if(ValidatorUtil.isNotEmpty(billCodes)) {
            Map<String, BaseBillEntity> billMap = new HashMap<>();
            long tenantId = UserInfoHolder.get().getTenantId();
            baseBillService.selectBillDataByBillCodes(tenantId, billCodes).forEach(bill -> {
                billMap.put(bill.getBillCode(), bill);
                // The list is found by the code the query returned, so that code must equal a
                // normalized key.
                dtoMap.get(bill.getBillCode()).forEach(dto -> {
                    dto.setOrgId(bill.getOrgId());
                    dto.setOrgCode(bill.getOrgCode());
                    dto.setOrgName(bill.getOrgName());
                    dto.setBillEntityCode(bill.getBillTypeCode());
                });
            });
            return billMap;
        } else {
            return new HashMap<String, BaseBillEntity>();
        }
    }

    /**
     * Per bill code in map order, updates and announces the bill, then builds a JSON row per DTO;
     * all rows are saved in one call, after which the first row of each code is linked to its bill
     * as the main image.
     */
    private List<Long> saveImages(Map<String,List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, int newCoverCount, String fileOrder) {

        IAuthorizedUser user = UserInfoHolder.get();

        // One batch number from the current millis is shared by the bill update and every image
        // row of this call.
        String batchNo = Long.toString(System.currentTimeMillis());
        List<JSONObject> images = new ArrayList();
        // Keyed by bill_code, holding the first BILL image of each code.
        Map<String,JSONObject> billImagesMap = new HashMap<>();

        dtoMap.entrySet().stream().forEach(entry -> {
            //更新单据
            BaseBillEntity billEntity = billMap.get(entry.getKey());
            billEntity.setBatchNo(batchNo);
            Integer imageCount = billEntity.getImageCount();
            billEntity.setImageCount(imageCount - newCoverCount);
            billEntity.setScanUserId(user.getId());
            billEntity.setScanUserName(user.getUsername());
            billEntity.setCreateUserCode(user.getUserCode());
            updateBill(billEntity);

            entry.getValue().forEach(dto -> {
                JSONObject image = BeanUtils.convertJSON(dto);
                image.put("batch_no",batchNo);
                image.put("file_order",fileOrder);
                image.put("create_user_code",user.getUserCode());
                image.put("is_public", YesOrNoEnum.YES.getCode());
                // This dotted key links each image row to its bill and is read back below to know
                // which bill to update.
                image.put("billOTMImage.id",billEntity.getId());

                // dtoMap set every DTO's type to BILL, so this keeps the first row of each bill
                // code.
                if(ImageTypeEnum.BILL.getCode().equals(dto.getImageType())
                        && !billImagesMap.containsKey(image.getString("bill_code"))) billImagesMap.put(image.getString("bill_code"),image);

                images.add(image);
            });
        });
        List<Long> ids = imageService.saveForMap(images);
        List<JSONObject> billImages = billImagesMap.values().stream().collect(Collectors.toList());
        billImages.forEach(image -> {
            Long billId = image.getLong("billOTMImage.id");
            // The image id is read from the same JSONObject passed to saveForMap, not from the
            // returned id list.
            Long imageId = image.getLong("id");

            JSONObject bill = new JSONObject();
            bill.put("image_id",imageId);
            // The same image id goes into both image_id and billOTOImage.id.
            bill.put("billOTOImage.id",imageId);
            baseBillService.updateByBillIdSelective(billId,bill);

        });
        return ids;
    }

    /**
     * Persists push flag, image count, scan user, batch number and data status with the current
     * time as scan time, then publishes an IMAGE_DISCERN notice to websocketNoticeQueue for the
     * scan user, with the bill's tenant code as a header.
     */
    private void updateBill(BaseBillEntity billEntity) {
        JSONObject update = new JSONObject();
        update.put("is_push_bill", billEntity.getIsPushBill());
        update.put("image_count", billEntity.getImageCount());
        update.put("scan_user_id", billEntity.getScanUserId());
        update.put("scan_user_name", billEntity.getScanUserName());
        update.put("scan_create_time", System.currentTimeMillis());

        update.put("create_user_code", billEntity.getCreateUserCode());
        update.put("batch_no", billEntity.getBatchNo());
        update.put("bill_data_status", billEntity.getBillDataStatus());
        logger.info("更新单据，bill_code：【{}】，update：【{}】", billEntity.getBillCode(), update);
        baseBillService.updateBillData("baseBill", billEntity.getId(), update);

        JSONObject mqMessage = new JSONObject();
        mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
        mqMessage.put("tenantId", billEntity.getTenantId());
        mqMessage.put("source", "示例替扫");
        mqMessage.put("createUserId", billEntity.getScanUserId());
        mqMessage.put("billCode", billEntity.getBillCode());
        mqMessage.put("isBill", true);

        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", billEntity.getTenantCode());
        rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage, headers);
    }

    /**
     * Prefixes the failure text with the bill code, so code B1 gives B1 followed by the text; it
     * is sent only to the current user under the title 替扫失败 and returned as the response message.
     */
    private String sendMessage(String billCode, IAuthorizedUser authorizedUser, String failMessage){
        StringBuilder sb = new StringBuilder();
        sb.append(billCode);
        sb.append(failMessage);
        String message = sb.toString();
        notificationUtils.sendSingleMessage(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()), "替扫失败", message);
        return message;
    }

}
