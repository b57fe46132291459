/*
 * Accepts scanned image batches, screens each batch's bill codes against a chain of rules, and
 * stores the images of every batch that passes. process rewrites image codes for non-scan-collect
 * submissions and indexes bill codes across all batches. For each batch it then groups images
 * under the cover code before them, loads existing bills for those codes and runs the filters.
 * Each filter appends (batch, error) tuples to the thread-local billFilter list, and a batch with
 * any tuple is skipped whole. Passing batches are saved, sent to recognition and marked committed;
 * the response lists only rejected batches.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageBatchNoDTO;
import com.calnelor.elephant.wilmar.image.client.model.ImageBillDTO;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.client.model.SubmitRecognitionRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageScanBatchService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.ImageBatchStatusEnum;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring gives one shared instance by default, so per-request state lives only in the billFilter
 * thread-local while the injected fields are shared collaborators.
 */
@Service
public class SubmitRecogntionProcess extends AbstractProcess<SubmitRecognitionRequest, List<ImageBatchNoDTO>> {

    /**
     * Error list for the current request: each tuple pairs a batch number with an ImageBillDTO
     * carrying a bill code, virtual id and message. Filters append to it,
     * checkCurrentBatchHaveException reads it to skip batches, and wrapperBillExceptionData turns
     * it into the response; process creates it and removes it in finally, so nothing carries over
     * between calls on a pooled thread.
     */
    protected ThreadLocal<List<Tuple2<Long, ImageBillDTO>>> billFilter = new ThreadLocal<>();

    /**
     * Suffix added to a bill-code key when that code was already seen, across batches in
     * wrapperGlobalData and within a batch in wrapperData; scanFilter finds duplicates only
     * through this suffix and strips it again for its messages.
     */
    protected static final String REPEAT_BILL = "[REPEAT_BILL]";

    @Autowired
    protected ImageService imageService;
    @Autowired
    protected BaseBillService baseBillService;
    @Autowired
    protected TicketService ticketService;
    @Autowired
    protected NotificationUtils notificationUtils;
    @Autowired
    protected ConfigSettingsService configSettingsService;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    protected BillImageTicketService billImageTicketService;
    @Autowired
    protected RabbitmqUtils rabbitmqUtils;
    @Autowired
    protected BeanDispatcher beanDispatcher;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private ImageScanBatchService imageScanBatchService;

    /**
     * The batch list, isPublic and pageCode are required; so are each batch's number, bill entity
     * code, source and bill list, each bill DTO's image list, and each image's category and both
     * file URLs and types. Bill codes are not required on bill DTOs or images: an image without
     * one is grouped under the preceding cover in wrapperData.
     */
    @Override
    protected void check(SubmitRecognitionRequest request) throws ValidationException {
        // Base-class checks run first, before any of the field checks below.
        super.check(request);
        checkEmpty(request.getBatchList(), "扫描批次号不能为空");
        checkEmpty(request.getIsPublic(), "isPublic参数不能为空");
        checkEmpty(request.getPageCode(),"pageCode参数不能为空");
        for (ImageBatchNoDTO imageBatchNoDTO : request.getBatchList()) {
            checkEmpty(imageBatchNoDTO.getBatchNo(), "扫描批次号不能为空");
            checkEmpty(imageBatchNoDTO.getBillEntityCode(), "单据类型不能为空");
            checkEmpty(imageBatchNoDTO.getImageSource(), "来源不能为空");
            checkEmpty(imageBatchNoDTO.getBillList(), "单据号不能为空");
            for (ImageBillDTO imageBillDTO : imageBatchNoDTO.getBillList()) {
                checkEmpty(imageBillDTO.getImageList(), "扫描影像不能为空");
                for (ImageDTO imageDTO : imageBillDTO.getImageList()) {
                    checkEmpty(imageDTO.getImageCategory(), "影像目录不能为空");
                    checkEmpty(imageDTO.getFileUrl(), "原始文件路径不能为空");
                    checkEmpty(imageDTO.getFileUrlHandle(), "处理文件路径不能为空");
                    checkEmpty(imageDTO.getFileType(), "原始文件类型不能为空");
                    checkEmpty(imageDTO.getFileTypeHandle(), "处理文件类型不能为空");
                }
            }
        }
    }

    /**
     * Drives the whole submission. Batches are handled in request order, and a batch's images are
     * saved before the next batch is screened, so an earlier batch can be committed even when a
     * later one is rejected. The response is always ok, with the rejected batches as its data.
     */
    @Override
    protected CommonResponse<List<ImageBatchNoDTO>> process(SubmitRecognitionRequest request) throws RuntimeException {
        if (billFilter.get() == null) { //为对线程进行重用做保护
            this.billFilter.set(new ArrayList<>());
        }

        try {
            // Read once here because saveImages stamps tenant and creator fields from it on every
            // entity of every batch.
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            // Must run before the indexes are built: outside scan-collect mode it overwrites image
            // bill codes, which changes how wrapperData groups the images.
            handlePersonalTicket(request);
            // Built over all batches before the loop, so that while a later batch is screened
            // scanFilter can see a code already used by an earlier batch.
            Map<String, ImageBillDTO> globalDataMap = wrapperGlobalData(request);
            for (ImageBatchNoDTO imageBatchNoDTO : request.getBatchList()) {
                // Two overloads: the first groups this batch's images by bill code, the second
                // loads existing bills for those codes; billFilter then removes rejected groups
                // from both maps.
                Map<String, List<ImageDTO>> dtoMap = wrapperData(imageBatchNoDTO);
                Map<String, BaseBillEntity> billMap = wrapperData(dtoMap);
                //票面规则筛选
                billFilter(dtoMap, billMap, imageBatchNoDTO, globalDataMap);
                //只要单据筛选有异常，当前批次不允许提交
                if (checkCurrentBatchHaveException(imageBatchNoDTO.getBatchNo())) {
                    // Skipping here also skips saveImages, so none of this batch's images are
                    // stored and its batch status is not set to committed; tuples count only for
                    // the batch number they carry.
                    continue;
                }
                saveImages(dtoMap, imageBatchNoDTO, request, authorizedUser);
            }
            //包装响应数据
            List<ImageBatchNoDTO> results = wrapperBillExceptionData();
            // Errors from every batch come back in one list, so an empty list means no filter
            // fired for any batch.
            return CommonResponse.ok("成功", results);
        } finally {
            // The finally block clears the list even when a filter or save throws, so the next
            // request on this thread gets a new list from the null check above.
            this.billFilter.remove();
        }
    }

    /*
     * 包装全局数据
     * */
    protected Map<String, ImageBillDTO> wrapperGlobalData(SubmitRecognitionRequest request) {
        // Maps each bill code to its bill DTO across all batches, in insertion order. Example:
        // batches 1 and 2 both carry "X1"; batch 1 stores "X1" and batch 2 stores
        // "X1[REPEAT_BILL]" pointing at its own DTO. A third batch with "X1" overwrites that same
        // marked key, so only the latest repeat is kept.
        Map<String, ImageBillDTO> globalMap = new LinkedHashMap<>();
        for (ImageBatchNoDTO imageBatchNoDTO : request.getBatchList()) {
            // Per-batch seen set: a code repeated inside one batch is skipped here, and scanFilter
            // reports that case from wrapperData's own marking instead.
            Map<String, ImageBillDTO> dtoMap = new LinkedHashMap<>();
            for (ImageBillDTO imageBillDTO : imageBatchNoDTO.getBillList()) {
                String billCode = imageBillDTO.getBillCode();
                // Bill DTOs with an empty code never enter the global map.
                if (ValidatorUtil.isNotEmpty(billCode) && !dtoMap.containsKey(billCode)) {
                    dtoMap.put(billCode, imageBillDTO);
                    if (globalMap.containsKey(billCode)) {
                        billCode += REPEAT_BILL;
                    }
                    // Stored as text on the DTO so scanFilter can later parse it back and tell
                    // which batch a marked key belongs to.
                    imageBillDTO.setBatchNo(String.valueOf(imageBatchNoDTO.getBatchNo()));
                    globalMap.put(billCode, imageBillDTO);
                }
            }
        }
        return globalMap;
    }

    /**
     * The order of steps matters. All entities are built and saved first; afterSave, toBill and
     * notBill then read ids and fields from the saved entities. The batch is marked committed only
     * after both recognition passes return.
     */
    private void saveImages(Map<String, List<ImageDTO>> dtoMap, ImageBatchNoDTO imageBatchNoDTO, SubmitRecognitionRequest request, IAuthorizedUser authorizedUser) {
        List<ImageEntity> images = new ArrayList<>();
        dtoMap.values().forEach(dtos -> {
            dtos.forEach(dto -> {
                ImageEntity entity = new ImageEntity();
                // The setters below fix request-, user- and status-level fields the same way for
                // every image in the batch, whatever the DTO carried.
                BeanUtils.copyProperties(dto, entity);
                entity.setBatchNo(imageBatchNoDTO.getBatchNo().toString());
                entity.setIsPublic(request.getIsPublic());
                entity.setPageCode(request.getPageCode());
                entity.setFileOrder("");
                entity.setTenantId(authorizedUser.getTenantId());
                entity.setStatus(ImageStatusEnum.NORMAL.getCode());
                entity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
                entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
                entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
                entity.setFileUrlLocal("-");
                entity.setCreateUserCode(authorizedUser.getUserCode());
                entity.setCreateUserId(authorizedUser.getId());
                entity.setCreateUserName(authorizedUser.getUsername());
                entity.setCreateTime(new Date());
                images.add(entity);
            });
        });

        // One call for the whole batch, made before any recognition record is written.
        imageService.saveImages(images);

        //保存后操作
        afterSave(images);

        //处理单据影像
        List<ImageEntity> billImages = images.stream().filter(image -> ImageTypeEnum.BILL.getCode().equals(image.getImageType())).collect(Collectors.toList());
        // Only images typed BILL go to toBill; in wrapperData those are the cover images that
        // carried a bill code. Every other image goes to notBill, which keeps only the attachment
        // ones.
        toBill(billImages, dtoMap);

        //处理非单据影像，符合条件的转为附件
        List<ImageEntity> notBillImages = images.stream().filter(image -> !ImageTypeEnum.BILL.getCode().equals(image.getImageType())).collect(Collectors.toList());
        notBill(notBillImages, dtoMap);

        //更新批次状态
        imageScanBatchService.updateImageBatchStatus(imageBatchNoDTO.getBatchNo(),
                ImageBatchStatusEnum.COMMITTED.getCode());
    }

    /**
     * Builds the response from the error list. Tuples are grouped by batch number in first-seen
     * order, and messages for the same batch and bill code are appended to the first DTO. Example:
     * two tuples for batch 5 and code "X" with "a;" and "b;" yield one DTO whose message is
     * "a;b;". Image lists are nulled, so only codes, virtual ids and messages go back.
     */
    private List<ImageBatchNoDTO> wrapperBillExceptionData() {
        List<ImageBatchNoDTO> list = new ArrayList<>();
        Map<Long, List<ImageBillDTO>> batchMap = new LinkedHashMap<>();
        Map<String, ImageBillDTO> billMap = new LinkedHashMap<>();
        //根据批次进行分组
        for (Tuple2<Long, ImageBillDTO> filter : billFilter.get()) {
            Long batchNo = filter._1;
            ImageBillDTO imageBillDTO = filter._2;
            imageBillDTO.setImageList(null);
            if (!batchMap.containsKey(batchNo)) {
                batchMap.put(batchNo, new ArrayList<>());
            }
            //同一批次同一单据的异常信息需要合并显示
            String key = batchNo + imageBillDTO.getBillCode();
            if (billMap.containsKey(key)) {
                String existMessage = billMap.get(key).getErrorMessage();
                billMap.get(key).setErrorMessage(existMessage + imageBillDTO.getErrorMessage());
            } else {
                batchMap.get(batchNo).add(imageBillDTO);
                billMap.put(key, imageBillDTO);
            }
        }
        // One ImageBatchNoDTO per batch that has errors; batches without tuples do not appear.
        for (Map.Entry<Long, List<ImageBillDTO>> entry : batchMap.entrySet()) {
            Long key = entry.getKey();
            List<ImageBillDTO> value = entry.getValue();
            ImageBatchNoDTO imageBatchNoDTO = new ImageBatchNoDTO().batchNo(key).billList(value);
            list.add(imageBatchNoDTO);
        }

        return list;
    }

    /*
    * 判断当前批次是否存在异常单据
    * */
    private boolean checkCurrentBatchHaveException(Long batchNo) {
        // True as soon as any recorded tuple carries this batch number; tuples of other batches
        // are ignored, and an empty list means no filter has fired yet.
        if (ValidatorUtil.isEmpty(billFilter.get())) {
            return false;
        }
        for (Tuple2<Long, ImageBillDTO> filter : billFilter.get()) {
            Long tempBatchNo = filter._1;
            if (tempBatchNo.equals(batchNo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs six filters in a fixed order on the same two maps. Every filter except noTicketFilter
     * removes the groups it rejects, so a later filter does not report them again; for example, a
     * cancelled bill dropped by invalidFilter is not also reported by repeatFilter. The returned
     * map is the mutated argument, and process ignores it.
     */
    private Map<String, List<ImageDTO>> billFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap,
                                                   ImageBatchNoDTO imageBatchNoDTO, Map<String, ImageBillDTO> globalDataMap) {
        //批次内及批次间重复过滤
        scanFilter(dtoMap, billMap, imageBatchNoDTO.getBatchNo(), globalDataMap);
        //无封面过滤
        coverFilter(dtoMap, billMap, imageBatchNoDTO.getBatchNo());
        //已作废过滤
        invalidFilter(dtoMap, billMap, imageBatchNoDTO.getBatchNo());
        //封面类型过滤
        coverTypeFilter(dtoMap, billMap, imageBatchNoDTO.getBatchNo());
        //已存在单据过滤
        repeatFilter(dtoMap, billMap, imageBatchNoDTO.getBatchNo());
        //只存在封面过滤
        noTicketFilter(dtoMap, billMap, imageBatchNoDTO);
        return dtoMap;
    }

    /**
     * Groups a batch's images under the code of the most recent cover, where a cover is any image
     * with a non-empty bill code. billCode starts as "-" and carries across bill DTOs, so images
     * before the first cover go under "-". Images of a DTO with no cover continue the previous
     * DTO's code. An image without a code is classified by the code it inherits: it is an
     * attachment when that code ends in uppercase letters per the pattern, or ends in "M" for
     * expensesBill; otherwise it is queued for OCR.
     */
    protected Map<String, List<ImageDTO>> wrapperData(ImageBatchNoDTO imageBatchNoDTO) {
        Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
        String billCode = "-";
        for (ImageBillDTO imageBillDTO : imageBatchNoDTO.getBillList()) {
            for (ImageDTO entity : imageBillDTO.getImageList()) {
                if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                    billCode = entity.getBillCode();
                    entity.setImageType(ImageTypeEnum.BILL.getCode());
                    entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                    entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                    // The check sees only earlier bill DTOs, because the map is filled after each
                    // DTO's loop. Example: DTO 1 and DTO 2 both start with cover "Q9"; DTO 2's
                    // cover and the images after it go under "Q9[REPEAT_BILL]".
                    if (dtoMap.containsKey(billCode)) {
                        billCode += REPEAT_BILL;
                    }
                } else {
                    //判断票据类型，发票做ocr，报销单和附件不做ocr
                    Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
                    Matcher matcher = pattern.matcher(billCode);
                    // billCode末尾为2/4位大写字母，则判断为附件
                    if (matcher.find()) {
                        entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                        entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                        entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                        entity.setTicketCode("ticketAttachment");
                    } else if ("expensesBill".equals(imageBatchNoDTO.getBillEntityCode()) && billCode.endsWith("M")) {
                        entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                        entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                        entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                        entity.setTicketCode("ticketAttachment");
                    } else {
                        // Image type is not set in this branch, so these images keep the type
                        // their DTO had; in notBill the same code tests fail for them, so no
                        // attachment record is written.
                        entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                        entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
                    }
                }
                // Every image, cover or not, is rewritten with the group code, so an attachment is
                // stored under its cover's bill code.
                entity.setBillCode(billCode);
                entity.setBillEntityCode(imageBatchNoDTO.getBillEntityCode());
                entity.setVirtualID(imageBillDTO.getVirtualID());
                entity.setImageSource(imageBatchNoDTO.getImageSource());
            }
            // Keyed by the code in effect after the last image. A later bill DTO with the same key
            // is appended to the earlier list, so those earlier images stay in dtoMap.
            dtoMap.computeIfAbsent(billCode, k -> new ArrayList<>()).addAll(imageBillDTO.getImageList());
        }
        return dtoMap;
    }

    /**
     * Looks up this tenant's existing bill rows for the group keys and indexes them by bill code.
     * Keys are sent as they are, so a REPEAT_BILL-marked key is looked up with its suffix. A later
     * row with the same code replaces an earlier one. With no rows the map is empty, and
     * invalidFilter and repeatFilter return at once.
     */
    protected Map<String, BaseBillEntity> wrapperData(Map<String, List<ImageDTO>> dtoMap) {
        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new HashMap<>();
        }
        Map<String, BaseBillEntity> billMap = new HashMap<>();
        long tenantId = UserInfoHolder.get().getTenantId();
        baseBillService.selectBillDataByBillCodes(tenantId, billCodes).forEach(bill -> {
            BaseBillEntity entity = billMap.put(bill.getBillCode(), bill);
        });

        return billMap;
    }

    /**
     * Reports two kinds of duplicate for this batch. Within the batch, every dtoMap key carrying
     * the marker is reported with its image count and removed. Across batches, only marked
     * globalDataMap keys whose stored batch number equals this batch are reported, with that DTO's
     * image count, and removed from globalDataMap. The earlier batch holding the unmarked code is
     * not touched, and billMap is not changed here.
     */
    private void scanFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap,
                            Long batchNo, Map<String, ImageBillDTO> globalDataMap) {
        List<String> billCodes = dtoMap.keySet().stream().filter(code -> ValidatorUtil.isNotEmpty(code))
                .filter(code -> code.contains(REPEAT_BILL)).collect(Collectors.toList());
        billCodes.forEach(code -> {
            StringBuilder sb = new StringBuilder();
            String repeatBillCode = code.replace(REPEAT_BILL, "");
            sb.append(billCodeName()).append(repeatBillCode).append("挂接了")
                    .append(dtoMap.get(code).size()).append("张影像，与同批次扫描的单据重复;\n");
            String virtualId = "";
            if (ValidatorUtil.isNotEmpty(dtoMap.get(code))) {
                virtualId = dtoMap.get(code).get(0).getVirtualID();
                dtoMap.remove(code); //移除重复单据
            }
            ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(repeatBillCode)
                    .virtualID(virtualId)
                    .errorMessage(sb.toString());
            billFilter.get().add(new Tuple2<>(batchNo, imageBillDTO)); //存在重复单据，需要挑出此批次
        });

        //判断是否存在多个批次重复的单据
        List<String> globalBillCodes = globalDataMap.keySet().stream().filter(code -> code.contains(REPEAT_BILL))
                .collect(Collectors.toList());
        globalBillCodes.forEach(code -> {
            // Compares against the batch number wrapperGlobalData stored as text; returning from
            // the lambda skips only this key.
            if (!batchNo.equals(Long.parseLong(globalDataMap.get(code).getBatchNo()))) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            String repeatBillCode = code.replace(REPEAT_BILL, "");
            sb.append(billCodeName()).append(repeatBillCode).append("挂接了")
                    .append(globalDataMap.get(code).getImageList().size()).append("张影像，与其它批次扫描的单据重复;\n");
            String virtualId = "";
            if (ValidatorUtil.isNotEmpty(globalDataMap.get(code))) {
                virtualId = globalDataMap.get(code).getVirtualID();
                globalDataMap.remove(code); //移除重复单据
            }
            ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(repeatBillCode)
                    .virtualID(virtualId)
                    .errorMessage(sb.toString());
            billFilter.get().add(new Tuple2<>(batchNo, imageBillDTO)); //存在重复单据，需要挑出此批次
        });
    }


    /**
     * Label placed before the code in every filter message; overriding this protected method
     * rewords all of them at once.
     */
    protected String billCodeName(){
        return "单据号";
    }

    /**
     * Only purchaseBill and otherBill batches are checked: a group with fewer than two images
     * holds just its cover. Unlike the other filters it leaves the group in dtoMap, but the
     * recorded tuple still makes process skip the batch. purchaseBill skips empty keys. otherBill
     * exempts keys starting with "F01" and checks "-" like any other key.
     */
    private void noTicketFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap,
                                 ImageBatchNoDTO imageBatchNoDTO) {
        String message = "单据只存在封面，不允许提交;";
        String billEntityCode = imageBatchNoDTO.getBillEntityCode();
        if ("purchaseBill".equals(billEntityCode)) {
            for (Map.Entry<String, List<ImageDTO>> entry : dtoMap.entrySet()) {
                if (ValidatorUtil.isEmpty(entry.getKey())) {
                    continue;
                }
                List<ImageDTO> imageDTOList = entry.getValue();
                // Example: group "Q9" holding only its cover has size 1 and is reported; the cover
                // plus one invoice gives 2 and passes.
                if (imageDTOList.size() < 2) {
                    String virtualId = imageDTOList.get(0).getVirtualID();
                    ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(entry.getKey())
                            .virtualID(virtualId)
                            .errorMessage(message);
                    billFilter.get().add(new Tuple2<>(imageBatchNoDTO.getBatchNo(), imageBillDTO)); //单据只存在封面，需要挑出此批次
                }
            }
        }

        if ("otherBill".equals(billEntityCode)) {
            for (Map.Entry<String, List<ImageDTO>> entry : dtoMap.entrySet()) {
                if (entry.getKey().startsWith("F01")) {
                    continue;
                }
                List<ImageDTO> imageDTOList = entry.getValue();
                if (imageDTOList.size() < 2) {
                    String virtualId = imageDTOList.get(0).getVirtualID();
                    ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(entry.getKey())
                            .virtualID(virtualId)
                            .errorMessage(message);
                    billFilter.get().add(new Tuple2<>(imageBatchNoDTO.getBatchNo(), imageBillDTO)); //单据只存在封面，需要挑出此批次
                }
            }
        }

    }

    /**
     * Handles the images that came before any cover, grouped under "-". They are rejected only
     * when the tenant's dictionary entry hasCoverSettings/billEntityCode lists this batch's entity
     * code; then the group is removed and one error with an empty bill code is recorded. Otherwise
     * the "-" group stays and is saved with the rest.
     */
    private void coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, Long batchNo) {
        if (!dtoMap.containsKey("-")) { //存在封面的情况
            return;
        }
        // wrapperData copies the batch's entity code onto every image, so the first image of the
        // first group stands for the whole batch.
        ImageDTO imageDTO = dtoMap.values().stream().findFirst().get().get(0);
        //判断当前单据是否需要封面，配置中的单据必须含有封面
        long tenantId = UserInfoHolder.get().getTenantId();
        String billEntityCodes = configDictionaryService.selectItem(tenantId, "hasCoverSettings", "billEntityCode");
        boolean mustHasCover = ValidatorUtil.isNotEmpty(billEntityCodes)
                && Arrays.asList(billEntityCodes.split(",")).contains(imageDTO.getBillEntityCode());
        if (!mustHasCover) {
            return;
        }
        int count = dtoMap.get("-").size();
        String codeName = "";
        BillEntityCodeEnum billEntityCodeEnum = BillEntityCodeEnum.fromCode(imageDTO.getBillEntityCode());
        if (null != billEntityCodeEnum) {
            codeName = billEntityCodeEnum.getName() + "存在封面，";
        }
        String virtualId = "";
        if (ValidatorUtil.isNotEmpty(dtoMap.get("-"))) {
            virtualId = dtoMap.get("-").get(0).getVirtualID();
        }
        // Removing "-" here keeps coverTypeFilter and noTicketFilter from seeing these images
        // again.
        dtoMap.remove("-"); //异常的数据进行移除
        billMap.remove("-"); //异常的数据进行移除
        String message = String.format("共有%s张无封面的影像，%s请连同封面一起扫描;\n", count, codeName);
        ImageBillDTO imageBillDTO = new ImageBillDTO().billCode("").virtualID(virtualId).errorMessage(message);
        billFilter.get().add(new Tuple2<>(batchNo, imageBillDTO));
    }

    /**
     * Rejects every bill in billMap whose data status is cancelled and removes it from both maps,
     * so coverTypeFilter and repeatFilter do not report it again.
     */
    private void invalidFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, Long batchNo) {
        if (ValidatorUtil.isEmpty(billMap)) {
            return;
        }
        //标记billCode
        List<String> billCodes = billMap.entrySet().stream().filter(entry -> BillDataStatusEnum.BEEN_CANCELLED.getCode().equals(entry.getValue().getBillDataStatus()))
                .map(entry -> entry.getKey()).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return;
        }
        // The virtual id is taken from the group's first image when the group exists; a bill found
        // only under a key dtoMap no longer holds is reported with an empty id.
        billCodes.forEach(billCode -> {
            StringBuilder sb = new StringBuilder();
            sb.append(billCodeName()).append(billCode).append("在报销系统已作废，不可扫描;\n");
            String virtualId = "";
            if (ValidatorUtil.isNotEmpty(dtoMap.get(billCode))) {
                virtualId = dtoMap.get(billCode).get(0).getVirtualID();
            }
            ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(billCode).virtualID(virtualId).errorMessage(sb.toString());
            //需要移除异常的数据
            dtoMap.remove(billCode); //移除异常的数据单据
            billMap.remove(billCode); //移除异常的数据单据
            billFilter.get().add(new Tuple2<>(batchNo, imageBillDTO));
        });
    }

    /**
     * Checks each cover code except "-" against the pattern for the batch's entity code; failing
     * codes are removed from both maps and reported as not of this type. A lambda cannot assign a
     * local variable, so the one-element array records the entity code of the first failing group
     * for the enum name. When fromCode finds nothing, the wording falls back to the generic label.
     */
    private void coverTypeFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, Long batchNo) {
        if (ValidatorUtil.isEmpty(dtoMap)) {
            return;
        }
        String[] billEntityCode = new String[]{""};
        List<String> billCodes = dtoMap.entrySet().stream().filter(entry -> !"-".equals(entry.getKey())).map(entry -> {
            ImageDTO imageDTO = entry.getValue().stream().findFirst().get();
            boolean isRegex = checkBillCoverRegex(imageDTO.getBillEntityCode(), entry.getKey());
            if (!isRegex) {
                if (ValidatorUtil.isEmpty(billEntityCode[0])) {
                    billEntityCode[0] = imageDTO.getBillEntityCode();
                }
                return entry.getKey();
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return;
        }
        String codeName = "本类型";
        BillEntityCodeEnum billEntityCodeEnum = BillEntityCodeEnum.fromCode(billEntityCode[0]);
        if (null != billEntityCodeEnum) {
            codeName = billEntityCodeEnum.getName();
        }
        final String finalCodeName = codeName;
        billCodes.forEach(billCode -> {
            StringBuilder sb = new StringBuilder("（");
            sb.append(billCodeName()).append("：").append(billCode);
            String virtualId = "";
            if (ValidatorUtil.isNotEmpty(dtoMap.get(billCode))) {
                virtualId = dtoMap.get(billCode).get(0).getVirtualID();
            }
            dtoMap.remove(billCode); //移除异常的数据单据
            billMap.remove(billCode); //移除异常的数据单据
            sb.append("）非").append(finalCodeName).append("单据，请核实;\n");
            ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(billCode).virtualID(virtualId).errorMessage(sb.toString());
            billFilter.get().add(new Tuple2<>(batchNo, imageBillDTO));
        });
    }

    /**
     * Returns true when billCode looks like a cover of billTypeCode. purchaseBill accepts empty
     * codes and purchase-invoice codes. otherBill and expensesBill accept only their own patterns.
     * bankBill is reversed: it returns false when the code matches any of the four patterns for
     * other kinds, and true otherwise. Unlisted types always pass.
     */
    private boolean checkBillCoverRegex(String billTypeCode, String billCode) {
        if ("purchaseBill".equals(billTypeCode)) {
            //判断是否有封面，无封面将其当做附件处理,此处正则匹配为发票号码
            if (ValidatorUtil.isEmpty(billCode)) {
                return true;
            }
            // Example: "GAB1234561234T0123456789" matches: the leading class, two letters "AB",
            // six then four digits, "T", then ten word characters.
            Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(billCode);
            return matcher.find();

        } else if ("bankBill".equals(billTypeCode)) {
            // 1-符合采购发票单据号规则
            Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }
            // 2-符合接运单单据号规则
            pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }
            // 3-是除发票、接运单外的其他单据
            pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }
            // 4-是第三方数字发票
            pattern = Pattern.compile("^I[A-Z]{2}\\d{6}\\d{6}([A-Z]{2}|[A-Z]{4})$");
            matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }
        } else if ("otherBill".equals(billTypeCode)) {
            //1-单据号以2位或4位大写字母结尾
            Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            Matcher matcher = pattern.matcher(billCode);
            return matcher.find();
        } else if ("expensesBill".equals(billTypeCode)) {
            //1-单据号最后7位为数字 or 最后7位为6位数字后跟一个M
            Pattern pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            Matcher matcher = pattern.matcher(billCode);
            return matcher.find();
        }
        return true;
    }

    /**
     * Reports bills that already exist. Every billMap row not marked as prepayment is reported,
     * and so is a prepayment row that already has a positive image id. A prepayment row with a
     * null, zero or negative image id may be scanned again. The message names the batch and scan
     * user stored on the existing row.
     */
    private void repeatFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, Long batchNo) {
        if (ValidatorUtil.isEmpty(billMap)) {
            return;
        }
        List<String> billCodes = billMap.entrySet().stream().filter(entry ->
                        ( YesOrNoEnum.YES.getCode().equals(entry.getValue().getIsPrepayment())
                        && entry.getValue().getImageId() != null && entry.getValue().getImageId() > 0L ) //判断预付款是否可以重复扫描
                    || !YesOrNoEnum.YES.getCode().equals(entry.getValue().getIsPrepayment())).map(entry -> entry.getKey()).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return;
        }
        billCodes.forEach(billCode -> {
            StringBuilder sb = new StringBuilder();
            BaseBillEntity billEntity = billMap.get(billCode);
            sb.append(billCodeName()).append(billCode).append("在扫描批次：").append(billEntity.getBatchNo())
                    .append("下已存在，").append("扫描人：").append(billEntity.getScanUserName()).append("，请核实;\n");
            String virtualId = "";
            if (ValidatorUtil.isNotEmpty(dtoMap.get(billCode))) {
                virtualId = dtoMap.get(billCode).get(0).getVirtualID();
            }
            ImageBillDTO imageBillDTO = new ImageBillDTO().billCode(billCode).virtualID(virtualId).errorMessage(sb.toString());
            dtoMap.remove(billCode); //移除异常的数据单据
            billMap.remove(billCode); //移除异常的数据单据
            billFilter.get().add(new Tuple2<>(batchNo, imageBillDTO));
        });
    }


    /**
     * Runs on a new thread per call, so process returns without waiting and any failure there
     * never reaches the caller. The service is resolved per image through beanDispatcher using the
     * image's tenant id.
     */
    protected void afterSave(List<ImageEntity> images) {
        new Thread(() -> {
            if (ValidatorUtil.isEmpty(images)) {
                return;
            }
            //保存影像路径
            images.forEach(entity -> {
                BillImageTicketService dispatchedService = beanDispatcher.dispatch(entity.getTenantId(), BillImageTicketService.class);
                dispatchedService.saveImageLocal(entity);
            });
        }).start();
    }

    /**
     * For each cover image, builds a bill recognition bean and writes it. It then resets the level
     * for the bill code and sends a websocket notice through a RabbitMQ topic exchange. Last, it
     * updates the ticket org id from the recognition info; org_id is only present after a
     * successful org lookup, so fastjson's getLong yields null otherwise.
     */
    protected void toBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {
        if (ValidatorUtil.isEmpty(billImages)) {
            return;
        }
        billImages.forEach(image -> {
            BillRecogBean bean = new BillRecogBean();
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());
            //提交的时候添加单据种类编码
            bean.setBillTypeCode(image.getBillEntityCode());

            JSONObject discern = wrapperRecogInfo(image);
            //记录单据挂接的影像数量
            if (dtoMap.containsKey(image.getBillCode())) {
                // Counts the whole group, cover included: a cover followed by two invoices gives
                // image_count 3.
                discern.put("image_count", dtoMap.get(image.getBillCode()).size());
            }
            bean.setRecogInfo(discern);
            logger.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getId(), image.getBillCode());
            billImageTicketService.insertOrUpdateBillRecogInfo(bean);
            billImageTicketService.resetLevel(image.getTenantId(), image.getBillCode());
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", image.getTenantId());
            mqMessage.put("source", "imageSaveBill");
            mqMessage.put("createUserId", image.getCreateUserId());
            mqMessage.put("billCode", image.getBillCode());
            mqMessage.put("isBill", true);
            rabbitmqUtils.sendByTopicExchange("websocketNoticeQueue", mqMessage);
            Long orgId = discern.getLong("org_id");
            ticketService.updateTicketOrgId(image.getTenantId(), image.getBillCode(), orgId);
        });
    }

    /**
     * Starts the recognition JSON with bill_code and create_user_code, then tries the purchase,
     * expenses and other patterns in that order. The first match supplies companyNo for an org
     * lookup, and the first org found fills purchaser name, tax number and org_id. A lookup
     * failure is logged and purchaser_no is still set. The outer catch logs any other failure,
     * such as a null bill code reaching Pattern.matcher, and returns what was filled so far.
     */
    protected JSONObject wrapperRecogInfo(ImageEntity image) {
        JSONObject discern = new JSONObject();
        discern.put("bill_code", image.getBillCode());
        discern.put("create_user_code", image.getCreateUserCode());
        try {
            String billCode = image.getBillCode();
            Long tenantId = image.getTenantId();

            //1-采购发票
            String purchaseRegex = "^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$";
            //2-接运单
            String expensesRegex = "^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$";
            //3-其他
            String otherRegex = "^\\w+?([A-Z]{2}|[A-Z]{4})$";

            // All three matchers are created up front, but find() runs only until one matches, so
            // a purchase code is never tested against the other two.
            Pattern purchasePattern = Pattern.compile(purchaseRegex);
            Matcher purchaseMatcher = purchasePattern.matcher(billCode);
            Pattern expensesPattern = Pattern.compile(expensesRegex);
            Matcher expensesMatcher = expensesPattern.matcher(billCode);
            Pattern otherPattern = Pattern.compile(otherRegex);
            Matcher otherMatcher = otherPattern.matcher(billCode);

            if (purchaseMatcher.find()) {
                // Group 1 is the letters after the leading character and group 3 the last ten
                // characters, because group 2 holds "T" or "X". Example:
                // "GAB1234561234T0123456789" gives company "AB" and seller "0123456789".
                String companyNo = purchaseMatcher.group(1);
                String sellerNo = purchaseMatcher.group(3);

                Map<String, String> params = new HashMap<>();
                params.put("tenantId", StringHelp.safeToString(tenantId));
                params.put("companyNo", companyNo);
                try {
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        String taxNum = orgs.getJSONObject(0).getString("taxNum");
                        discern.put("purchaser_name", companyName);
                        discern.put("purchaser_tax_no", taxNum);
                        discern.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                } catch (Exception e) {
                    logger.error("识别单据后获取公司信息异常");
                }
                discern.put("purchaser_no", companyNo);
                discern.put("seller_no", sellerNo);
            } else if (expensesMatcher.find()) {
                // Example: "ABCD1234xyz1234567" gives companyNo "ABCD".
                String companyNo = expensesMatcher.group(1);

                Map<String, String> params = new HashMap<>();
                params.put("tenantId", StringHelp.safeToString(tenantId));
                params.put("companyNo", companyNo);
                try {
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        String taxNum = orgs.getJSONObject(0).getString("taxNum");
                        discern.put("purchaser_name", companyName);
                        discern.put("purchaser_tax_no", taxNum);
                        discern.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                } catch (Exception e) {
                    logger.error("识别单据后获取公司信息异常");
                }
                discern.put("purchaser_no", companyNo);
            } else if (otherMatcher.find()) {
                logger.info("识别otherBill单据:{}", billCode);

                // The reluctant prefix grows until the tail fits: "X12ABCD" gives "ABCD" because
                // the four-letter alternative ends the string, while "X12ABC" gives "BC".
                String companyNo = otherMatcher.group(1);

                Map<String, String> params = new HashMap<>();
                params.put("tenantId", StringHelp.safeToString(tenantId));
                params.put("companyNo", companyNo);
                try {
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    logger.info("识别单据:{},查询组织:{}", billCode, StringHelp.safeToString(orgs));
                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        String taxNum = orgs.getJSONObject(0).getString("taxNum");
                        discern.put("purchaser_name", companyName);
                        discern.put("purchaser_tax_no", taxNum);
                        discern.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                } catch (Exception e) {
                    logger.error("识别单据后获取公司信息异常");
                }
                discern.put("purchaser_no", companyNo);
            }
        } catch (Exception e) {
            logger.error("获取公司信息异常", e);
        }
        return discern;
    }

    /**
     * Writes attachment recognition records for the non-BILL images passed in from saveImages. A
     * record is written only when the bill code ends in uppercase letters per the pattern, or when
     * an expensesBill image's code ends in "M"; these are the same tests wrapperData used to mark
     * attachments, so OCR-bound images are skipped.
     */
    protected void notBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {
        Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
        billImages.forEach(image -> {
            Matcher matcher = pattern.matcher(image.getBillCode());
            // 以下两种情况归为附件
            // 1.billCode末尾为2/4位大写字母的单据
            // 2.expensesBill类别，且billCode以M结尾
            if (!(matcher.find() || ("expensesBill".equals(image.getBillEntityCode()) && image.getBillCode().endsWith("M")))) { //判断不是附件
                return;
            }
            TicketRecogBean bean = new TicketRecogBean();
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());

            JSONObject discern = new JSONObject();
            discern.put("bill_code", image.getBillCode());
            discern.put("bill_entity_code", image.getBillEntityCode());
            discern.put("system_orig", image.getImageSource());
            discern.put("create_user_code", image.getCreateUserCode());
            discern.put("ticket_type", InvoiceTypeEnum.F_ATTACHMENT.getCode());
            discern.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            discern.put("exception_status", YesOrNoEnum.NO.getCode());
            discern.put("exception_info", "");
            // Receives the JSON object before it is wrapped below, so any field it adds ends up in
            // the recogJson that is sent.
            billImageTicketService.setAnnexOrgId(image.getTenantId(), image.getBillCode(), image.getTicketImageId(), discern, null);

            Map<String, Object> data = new HashMap<>();
            data.put("entityCode", "ticketAttachment");
            data.put("recogJson", discern);

            // One-element list with entity code ticketAttachment.
            bean.setRecogList(Arrays.asList(data));
            logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】", image.getId(), image.getBillCode(), image.getBillEntityCode());
            billImageTicketService.insertOrUpdateRecogInfo(bean);
        });
    }

    /**
     * 流程不为扫描采集时，有单据号的影像去掉单据号，全部统一处理成附件
     *
     * @param request 提交识别请求
     */
    public void handlePersonalTicket(SubmitRecognitionRequest request) {
        // Mutates the request in place, so it must run before wrapperGlobalData and wrapperData
        // read it. Any isPublic value other than the scan-collect code triggers the rewrite, and
        // only images with a non-empty code change. The bill DTO's own code, which
        // wrapperGlobalData reads, is left as it was.
        request.getBatchList().forEach(imageBatchNoDTO -> {
            imageBatchNoDTO.getBillList().forEach(imageBillDTO -> {
                imageBillDTO.getImageList().forEach(imageDTO -> {
                    if (!IsPublicEnum.SCAN_COLLECT.getCode().equals(request.getIsPublic())
                            && ValidatorUtil.isNotEmpty(imageDTO.getBillCode())) {
                        imageDTO.setBillCode("-");
                        imageDTO.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                        imageDTO.setImageCategory(ImageCategoryEnum.ATTACHMENT.getCode());
                    }
                });
            });
        });
    }

}
