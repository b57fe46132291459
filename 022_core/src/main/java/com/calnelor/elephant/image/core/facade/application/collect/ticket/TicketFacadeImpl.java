/*
 * Provides the ticket facade. Most methods pass straight through to TicketService, and a few add
 * logic on top. Ticket type lists come from the tenant's TICKET_TYPE_CONFIG dictionary, filtered
 * by page code and then either de-duplicated by boCode or stripped of multi-ticket types.
 * pdfVerify fetches a ticket's PDF or OFD source through ImageService and sends it base64-encoded
 * to VerifyService. On every exit path its finally block writes the gathered sign-check fields
 * back through updateTicketByParam. statisticsTicketByParams totals amounts through
 * calcAmountByTicket, which recomputes tax for train, bus and flight tickets at fixed rates.
 */
package com.calnelor.elephant.image.core.facade.application.collect.ticket;

import cn.hutool.crypto.digest.DigestUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.cqp.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCheckContentConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.enums.SignResultEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyResultResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.VerifyService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.facade.dto.statistics.TicketStatisticsDto;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.entity.TicketVirtual;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service
public class TicketFacadeImpl implements TicketFacade {

    private static final Logger log = LoggerFactory.getLogger(TicketFacadeImpl.class);


    private final TicketService ticketService;
    private final ConfigService configService;

    private final ImageService imageService;
    private final VerifyService verifyService;
    private final ConfigSettingsService configSettingsService;

    /**
     * Size ceiling in bytes for a file sent to signature verification, read from configuration and
     * defaulting to 5242880 (5 MiB). pdfVerify compares it with the stream's available() count
     * before copying any bytes.
     */
    @Value("${xforce.pdfVerify.limit:5242880}")
    private long pdfVerifyLimit;

    @Override
    public Integer saveLabels(List<Long> ids, List<Long> labelIds) {
        return ticketService.saveLabels(ids, labelIds);
    }

    @Override
    public Map<String, Object> selectTicketByCheckTaskId(String checkTaskId) {
        return ticketService.selectTicketByCheckTaskId(checkTaskId);
    }

    @Override
    public Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo) {
        return ticketService.updateVerifyResult(ticketVerifyInfo);
    }

    /**
     * Returns the page's ticket types with one entry per boCode, keeping the first config seen for
     * each code and the original order. For example, configs A(boCode x), B(y), C(x) give A, B. An
     * empty dictionary yields a new empty list.
     */
    @Override
    public List<TicketTypeConfig> getTicketTypeList(Long tenantId, String pageCode) {
        List<TicketTypeConfig> configList = selectTicketTypeConfig(tenantId, pageCode);
        if (ValidatorUtil.isEmpty(configList)) {
            return new ArrayList<>();
        }

        //相同boCode发票去掉类型
        List<TicketTypeConfig> resultList = new LinkedList<>();
        List<String> boCodes = new ArrayList<>();
        configList.forEach(r -> {
            // Returning from the lambda skips only this element, acting like continue, so later
            // configs with a repeated boCode are dropped.
            if (boCodes.contains(r.getBoCode())) {
                return;
            }

            boCodes.add(r.getBoCode());
            resultList.add(r);
        });

        return resultList;
    }

    /**
     * Returns the page's ticket types minus those whose invoiceType equals InvoiceType.MULTI.
     * Unlike getTicketTypeList it keeps entries that share a boCode.
     */
    @Override
    public List<TicketTypeConfig> getInvoiceTypeList(Long tenantId, String pageCode) {
        List<TicketTypeConfig> configList = selectTicketTypeConfig(tenantId, pageCode);
        if (ValidatorUtil.isEmpty(configList)) {
            return new ArrayList<>();
        }

        //过滤掉多票类型
        configList = configList.stream().filter(r -> !InvoiceType.MULTI.getCode().equals(r.getInvoiceType())).collect(Collectors.toList());
        return configList;
    }

    /**
     * Loads the tenant's TICKET_TYPE_CONFIG dictionary as TicketTypeInfo groups. It then flattens
     * the ticketType lists of every group whose page code contains the requested pageCode,
     * skipping groups with no ticket types. Both public type-list methods start here.
     */
    private List<TicketTypeConfig> selectTicketTypeConfig(Long tenantId, String pageCode) {
        List<TicketTypeConfig> configList = new ArrayList<>();
        List<TicketTypeInfo> ticketTypeInfos = configService.selectDict(tenantId, DictEnum.TICKET_TYPE_CONFIG.getCode(), TicketTypeInfo.class);
        if (ValidatorUtil.isEmpty(ticketTypeInfos)) {
            return new ArrayList<>();
        }

        ticketTypeInfos.forEach(r -> {
            if (!r.getPageCode().contains(pageCode) || ValidatorUtil.isEmpty(r.getTicketType())) {
                return;
            }

            configList.addAll(r.getTicketType());
        });

        return configList;
    }

    /**
     * Creates a placeholder virtual ticket for an uploaded image and inserts it through
     * TicketService, returning the id insertTicket gives back. The creator is also stored as the
     * scanning user, create and scan time share one timestamp, and the ticket starts with
     * CheckStatus _4 and CheckSignStatus _3, the same sign status pdfVerify writes when it skips
     * verification.
     */
    @Override
    public Long saveTicketVirtual(ImageEntity imageEntity, Long imageId) {
        TicketVirtual entity = new TicketVirtual();
        entity.setTicketCode(EntityMeta.TicketVirtual.code());
        entity.setInvoiceType(InvoiceType.VIRTUAL.getCode());
        entity.setBatchNo(imageEntity.getBatchNo());
        entity.setTenantId(imageEntity.getTenantId());
        entity.setImageId(imageId);
        entity.setIsPublic(imageEntity.getIsPublic().toString());
        entity.setCreateUserCode(imageEntity.getCreateUserCode());
        entity.setCreateUserId(imageEntity.getCreateUserId());
        entity.setCreateUserName(imageEntity.getCreateUserName());
        //归属人等同创建人
        entity.setScanUserId(imageEntity.getCreateUserId());
        entity.setScanUserName(imageEntity.getCreateUserName());
        LocalDateTime time = LocalDateTime.now();
        entity.setCreateTime(time);
        entity.setScanTime(time);
        entity.setSystemSource(imageEntity.getImageSource());

        //默认不验
        entity.setCheckStatus(CheckStatus._4.getCode());
        entity.setCheckSignStatus(CheckSignStatus._3.getCode());

        // A bill code on the image marks the ticket hooked to that bill. Otherwise it is unhooked
        // and the bill code is stored as a dash, so the column is never left empty.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            entity.setIsHooked(YesNo._1.getCode());
            entity.setBillCode(imageEntity.getBillCode());
        } else {
            entity.setIsHooked(YesNo._0.getCode());
            entity.setBillCode("-");
        }

        return ticketService.insertTicket(EntityMeta.TicketVirtual.code(), entity.toOQSMap());
    }

    /**
     * Same as the ImageEntity overload, except that isPublic is taken from the Image as is rather
     * than converted with toString.
     */
    @Override
    public Long saveTicketVirtual(Image image, Long imageId) {
        TicketVirtual entity = new TicketVirtual();
        entity.setTicketCode(EntityMeta.TicketVirtual.code());
        entity.setInvoiceType(InvoiceType.VIRTUAL.getCode());
        entity.setBatchNo(image.getBatchNo());
        entity.setTenantId(image.getTenantId());
        entity.setImageId(imageId);
        entity.setIsPublic(image.getIsPublic());
        entity.setCreateUserCode(image.getCreateUserCode());
        entity.setCreateUserId(image.getCreateUserId());
        entity.setCreateUserName(image.getCreateUserName());
        //归属人等同创建人
        entity.setScanUserId(image.getCreateUserId());
        entity.setScanUserName(image.getCreateUserName());
        LocalDateTime time = LocalDateTime.now();
        entity.setCreateTime(time);
        entity.setScanTime(time);
        entity.setSystemSource(image.getImageSource());

        //默认不验
        entity.setCheckStatus(CheckStatus._4.getCode());
        entity.setCheckSignStatus(CheckSignStatus._3.getCode());

        if (ValidatorUtil.isNotEmpty(image.getBillCode())) {
            entity.setIsHooked(YesNo._1.getCode());
            entity.setBillCode(image.getBillCode());
        } else {
            entity.setIsHooked(YesNo._0.getCode());
            entity.setBillCode("-");
        }

        return ticketService.insertTicket(EntityMeta.TicketVirtual.code(), entity.toOQSMap());
    }

    /**
     * Returns the bill's base tickets as maps, enriched in place with image_url and file_name from
     * the linked image. Tickets without an image id, or whose image is not found, keep only their
     * own fields. If no images come back at all, the list is returned unenriched.
     */
    @Override
    public List<Map<String, Object>> getTicketListByBillCode(Long tenantId, String billCode) {
        List<Map<String, Object>> ticketList = ticketService.getBaseTicketListByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(ticketList)) {
            return new ArrayList<>();
        }

        // Converting through toString then Long.valueOf accepts the stored image id whether the
        // map holds it as a number or as text.
        List<Long> imageIds = ticketList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.get(EntityMeta.Ticket.IMAGE_ID.code())))
                .map(r -> Long.valueOf(r.get(EntityMeta.CompareTicket.IMAGE_ID.code()).toString()))
                .collect(Collectors.toList());

        List<Image> imageList = imageService.selectImages(tenantId, imageIds, EntityMeta.Image.code());
        if (ValidatorUtil.isEmpty(imageList)) {
            return ticketList;
        }

        // Collectors.toMap throws on a repeated key, so this relies on selectImages returning each
        // image id at most once.
        Map<Long, Image> imageMap = imageList.stream().collect(Collectors.toMap(Image::getId, Function.identity()));
        ticketList.forEach(r -> {
            if (ValidatorUtil.isEmpty(r.get(EntityMeta.CompareTicket.IMAGE_ID.code()))) {
                return;
            }
            Long imageId = Long.valueOf(r.get(EntityMeta.CompareTicket.IMAGE_ID.code()).toString());
            if (ValidatorUtil.isNotEmpty(imageMap) && imageMap.get(imageId) != null) {
                r.put("image_url", imageMap.get(imageId).getFileUrlHandle());
                r.put("file_name", imageMap.get(imageId).getFileName());
            }
        });
        return ticketList;
    }

    @Override
    public List<Ticket> selectBaseTicketByBillCode(Long tenantId, String billCode) {
        return ticketService.selectBaseTicketByBillCode(tenantId, billCode, EntityMeta.Ticket.code());
    }

    @Override
    public Integer updateTicketByParam(Long ticketId, String ticketCode, Map<String, Object> entityMap) {
        return ticketService.updateTicketByParam(ticketId, ticketCode, entityMap);
    }

    /**
     * pdf验签
     */
    @Override
    public String pdfVerify(Map<String, Object> entityMap) {
        // Checks the electronic signature of a ticket's source file and returns a status
        // description, with a reason appended on most failures. String.valueOf turns a missing map
        // entry into the text null rather than a null reference, so each field read here starts as
        // a string.
        Long id = StringHelp.safeStringToLong(String.valueOf(entityMap.get(EntityMeta.Ticket.ID.code())));
        Long tenantId = StringHelp.safeStringToLong(String.valueOf(entityMap.get(EntityMeta.Ticket.TENANT_ID.code())));
        String tenantCode = String.valueOf(entityMap.get(EntityMeta.Ticket.TENANT_CODE.code()));
        Long imageId = StringHelp.safeStringToLong(String.valueOf(entityMap.get(EntityMeta.Ticket.IMAGE_ID.code())));
        String ticketCode = String.valueOf(entityMap.get(EntityMeta.Ticket.TICKET_CODE.code()));
        String invoiceType = String.valueOf(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()));
        String userId = String.valueOf(entityMap.get(EntityMeta.Ticket.SCAN_USER_ID.code()));
        String userName = String.valueOf(entityMap.get(EntityMeta.Ticket.SCAN_USER_NAME.code()));
        String invoiceNo = String.valueOf(entityMap.get(EntityMeta.Ticket.INVOICE_NO.code()));
        // updateMap collects the sign-check fields. The finally block writes it to the ticket
        // however the method exits, so even an early return records CheckSignStatus _3.
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._3.getCode());

        InputStream input = null;
        // Verification runs only when the tenant's ticket_check_content dictionary has an entry
        // for this invoice type with checkSign enabled. A missing dictionary or entry returns the
        // _3 description without touching the file.
        try {
            //ticket配置控制
            List<TicketCheckContentConfig> checkContentList = configService.selectDict(tenantId, "ticket_check_content", TicketCheckContentConfig.class);
            if (ValidatorUtil.isEmpty(checkContentList)) {
                return CheckSignStatus._3.getDesc();
            }

            // The merge function keeps the first config per item code, so duplicate codes in the
            // dictionary do not make toMap throw.
            Map<String, TicketCheckContentConfig> checkContentMap = checkContentList.stream().collect(Collectors.toMap(TicketCheckContentConfig::getItemCode, content -> content, (k1, k2) -> k1));
            if (ValidatorUtil.isEmpty(checkContentMap)) {
                return CheckSignStatus._3.getDesc();
            }

            TicketCheckContentConfig checkContentItem = checkContentMap.get(invoiceType);
            if (checkContentItem == null || !checkContentItem.isCheckSign()) {
                return CheckSignStatus._3.getDesc();
            }

            //查询image上电子件信息
            String entityCode = StringUtils.startsWith(ticketCode, "compare") ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
            Image image = imageService.getImage(tenantId, imageId, entityCode);
            // Ticket codes starting with compare keep their images in the CompareImage entity, and
            // all others in Image. A missing image, or a file type other than PDF or OFD (compared
            // case-insensitively), ends here with status _3.
            if (image == null || (!FileTypeEnum.PDF.getCode().equalsIgnoreCase(image.getFileType())
                    && !FileTypeEnum.OFD.getCode().equalsIgnoreCase(image.getFileType()))) {
                //扫描件ofd/pdf的，增加更新ticket的验签状态
                return CheckSignStatus._3.getDesc();
            }

            //更新验签中
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._3.getCode());
            // These fields record who requested the check and when, in epoch milliseconds. They
            // are saved even if a later step fails.
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_USER_ID.code(), userId);
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_USER_NAME.code(), userName);
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REQUEST_TIME.code(), System.currentTimeMillis());

            //下载源文件base64编码
            input = HttpUtils.doGetInputStream(image.getFileUrl());
            if (input == null) {
                throw new ElephantException("电票源文件下载失败");
            }

            // available() is the count the stream reports as readable without blocking. When it
            // exceeds pdfVerifyLimit, the ticket is marked _2 with a remark asking for the genuine
            // electronic source file, and nothing is sent for verification.
            if (input.available() > pdfVerifyLimit) {
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._2.getCode());
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), "非电票源文件，不能上传扫描件或自制文件，请至税局下载电票源文件或联系开票方获取税控软件内下载的电票源文件进行上传。");
                return CheckSignStatus._2.getDesc() + "：非电票源文件，不能上传扫描件或自制文件，请至税局下载电票源文件或联系开票方获取税控软件内下载的电票源文件进行上传。";
            }

            // The whole file is read into memory. The log line records the file id, the byte count
            // and the MD5 of both the raw bytes and the base64 text.
            byte[] bytes = StreamUtils.copyToByteArray(input);
            String base64 = Base64.getEncoder().encodeToString(bytes);
            log.info("imageFile:{},fileSize:{},md5:{},base64length:{},base64md5:{}", image.getFileId(), bytes.length, DigestUtils.md5Hex(bytes), base64.length(), DigestUtil.md5Hex(base64));

            String verifyResponseStr;
            //调用ofd或pdf验签
            VerifyRequest verifyRequest = new VerifyRequest();
            verifyRequest.setTenantCode(tenantCode);
            verifyRequest.setInvoiceNo(invoiceNo);

            // OFD files go to ofdVerifyRequest with type 1 and the invoice number. Any other file
            // reaching here is a PDF and goes to pdfVerifyRequest. Both carry the file content as
            // base64.
            if (FileTypeEnum.OFD.getCode().equalsIgnoreCase(image.getFileType())) {
                //INPUT_TYPE ofd
                //INPUT 文件base64
                verifyRequest.setOfdEncode(Base64.getEncoder().encodeToString(bytes));
                verifyRequest.setType("1");
                verifyResponseStr = verifyService.ofdVerifyRequest(tenantId, verifyRequest, invoiceNo);
            } else {
                //INPUT_TYPE pdf
                //INPUT 文件base64
                verifyRequest.setPdfEncode(Base64.getEncoder().encodeToString(bytes));
                verifyResponseStr = verifyService.pdfVerifyRequest(tenantId, verifyRequest);
            }

            // The verifier's JSON reply is parsed with fastjson. A reply that parses to null marks
            // the ticket _2 with a generic failure remark.
            VerifyResultResponse response = JSONObject.parseObject(verifyResponseStr, VerifyResultResponse.class);
            if (response == null) {
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._2.getCode());
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), "发起验签失败");
                return CheckSignStatus._2.getDesc() + "：发起验签失败";
            }

            // A reply without a result object carries only an error, so its message becomes both
            // the remark and the returned reason.
            JSONObject result = response.getResult();
            //验签结果
            if (result == null) {
                //通用错误消息
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._2.getCode());
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), response.getMessage());
                return CheckSignStatus._2.getDesc() + "：" + response.getMessage();
            }

            //校验结果对应的码值
            SignResultEnum signResultEnum = SignResultEnum.fromCode(response.getCode());
            // The task id is stored for every reply that has a result, whether it passes or fails.
            String taskId = result.getString("taskId");
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_TASK_ID.code(), taskId);

            // A true weakCheckResult passes the ticket as _1 before the response code is looked
            // at, so it decides the outcome even when SignResultEnum does not know the code.
            // getBooleanValue treats a missing key as false.
            boolean weakCheckResult = result.getBooleanValue("weakCheckResult");
            if (weakCheckResult) {
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._1.getCode());
                return CheckSignStatus._1.getDesc();
            }

            // An unknown code fails with the verifier's own message. The code TXWRVC0001 passes,
            // and any other known code fails with the enum's text.
            if (signResultEnum == null) {
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._2.getCode());
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), response.getMessage());
                return CheckSignStatus._2.getDesc() + "：" + response.getMessage();
            }

            if (SignResultEnum.TXWRVC0001.getCode().equals(signResultEnum.getCode())) {
                updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._1.getCode());
                return CheckSignStatus._1.getDesc();
            }

            //ofd和pdf模糊验签结果差异化
            String desc = FileTypeEnum.OFD.getCode().equalsIgnoreCase(image.getFileType()) ? signResultEnum.getOfdDesc() : signResultEnum.getDesc();
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._2.getCode());
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), desc);
            return CheckSignStatus._2.getDesc() + "：" + desc;

        } catch (Exception e) {
            // Any exception lands here, including IO errors and the download failure raised above.
            // It marks the ticket _2 and returns the retry message without the status prefix used
            // on the other failure paths.
            log.error("pdf验签失败", e);
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._2.getCode());
            updateMap.put(EntityMeta.Ticket.CHECK_SIGN_REMARK.code(), "发起验签失败，请重试");
            return "发起验签失败，请重试";
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeEx) {
                    log.warn("close input stream failed", closeEx);
                }
            }
            // Runs on every exit path and persists whatever updateMap holds at that point, so the
            // ticket's sign status always reflects the branch that returned.
            updateTicketByParam(id, ticketCode, updateMap);
        }
    }

    /**
     * Marks each given ticket as sign-check passed (_1) in the base Ticket entity, one update per
     * id sharing one map. It returns the sum of the per-ticket update counts. An empty list
     * returns 0 without touching storage.
     */
    @Override
    public Integer pdfVerifyPass(List<Long> ticketIds) {
        if (ValidatorUtil.isEmpty(ticketIds)) {
            return 0;
        }

        //更新通过状态
        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put(EntityMeta.Ticket.CHECK_SIGN_STATUS.code(), CheckSignStatus._1.getCode());
        return ticketIds.stream().mapToInt(id -> updateTicketByParam(id, EntityMeta.Ticket.code(), updateMap)).sum();
    }

    @Override
    public List<Ticket> selectNeedAutoSubmitTicket(RequestBuilder builder, String entityCode) {
        return ticketService.selectNeedAutoSubmitTicket(builder, entityCode);
    }

    @Override
    public List<Ticket> selectBaseTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode) {
        return ticketService.selectBaseTicketByImageIds(tenantId, imageIds, entityCode);
    }

    @Override
    public List<Ticket> selectTicketListByIds(Long tenantId, List<Long> ticketIdList) {
        return ticketService.selectTicketListByIds(tenantId, ticketIdList);
    }

    /**
     * Flags a ticket for unhooking when the tenant's multipurpose-ticket setting is on and more
     * than one committed ticket shares the invoice number and code. The setting defaults to NO
     * when absent. A handleType that is neither empty nor 1 also skips the check. The flag is
     * written only into the caller's updateTicket object; nothing is persisted here.
     */
    @Override
    public void checkMultipurposeTicket(Long tenantId, String invoiceNo, String invoiceCode, String handleType, JSONObject updateTicket) {
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        if (YesOrNoEnum.NO.getCode().equals(isMultipurposeTicket)) {
            return;
        }

        if (ValidatorUtil.isNotEmpty(handleType) && !"1".equals(handleType)) {
            return;
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._1.getCode());
        List<Ticket> multiList = ticketService.selectByInvoiceNoCodeParam(tenantId, invoiceNo, invoiceCode, paramMap);
        // For example, two committed tickets with the same number and code give size 2 and set
        // BACK_TYPE to UN_HOOK, while a single match is left alone.
        if (ValidatorUtil.isNotEmpty(multiList) && multiList.size() > 1) {
            updateTicket.put(EntityMeta.Ticket.BACK_TYPE.code(), BackTypeEnum.UN_HOOK.getCode());
        }
    }

    /**
     * An empty id list returns 0 without calling the service.
     */
    @Override
    public Integer updateMulti(List<Long> ids, Map<String, Object> entity, String entityCode) {
        if (CollectionUtils.isEmpty(ids)) {
            return 0;
        }

        return ticketService.updateMulti(ids, entity, entityCode);
    }

    /**
     * An empty ticket id reports true without asking VerifyService for its cached tag.
     */
    @Override
    public boolean getVerifyResultTag(Long ticketId) {
        if (ValidatorUtil.isEmpty(ticketId)) {
            return true;
        }

        return verifyService.getVerifyCacheTag(ticketId);
    }

    @Override
    public List<Ticket> selectTicketByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        return ticketService.selectTicketByParams(tenantId, requestBuilder, entityCode);
    }

    /**
     * Counts every matching ticket but sums amounts only for tickets whose code is not TicketMany
     * or TicketAttachment, so totalNum can exceed the number of tickets whose amounts are
     * included. With no matching tickets, a DTO built with no fields set is returned.
     */
    @Override
    public TicketStatisticsDto statisticsTicketByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        List<Map<String, Object>> tickets = ticketService.selectTicketMapByParams(tenantId, requestBuilder, entityCode);
        if (ValidatorUtil.isEmpty(tickets)) {
            return TicketStatisticsDto.builder().build();
        }

        // AtomicReference serves as a mutable holder so the lambda can accumulate BigDecimal
        // totals across tickets.
        AtomicReference<BigDecimal> totalAmountWithTax = new AtomicReference<>(BigDecimal.ZERO);
        AtomicReference<BigDecimal> totalTaxAmount = new AtomicReference<>(BigDecimal.ZERO);
        tickets.stream().filter(ticket ->
                        !Arrays.asList(EntityMeta.TicketMany.code(), EntityMeta.TicketAttachment.code()).contains(ticket.get(EntityMeta.Ticket.TICKET_CODE.code())))
                .forEach(ticket -> calcAmountByTicket(totalAmountWithTax, totalTaxAmount, ticket));

        return TicketStatisticsDto.builder().totalNum(tickets.size())
                .totalAmountWithTax(totalAmountWithTax.get().toString()).totalTaxAmount(totalTaxAmount.get().toString()).build();
    }

    /**
     * Adds one ticket's tax-inclusive and tax amounts to the two running totals, rounding each
     * half-up to two decimals before adding. Ticket types are recognised by the ticket code
     * containing an entity code, so the map must carry a ticket code.
     */
    @Override
    public void calcAmountByTicket(AtomicReference<BigDecimal> totalAmountWithTax, AtomicReference<BigDecimal> totalTaxAmount, Map<String, Object> ticket) {
        String ticketCode = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code());
        // Codes are matched with contains, so both the ticket and compare-ticket variants of each
        // type are caught.
        if (ticketCode.contains(EntityMeta.TicketPlane.code()) || ticketCode.contains(EntityMeta.CompareTicketPlane.code())) {
            //飞机行程单：合计金额取票价合计，税额 = (票价 + 燃油附加费) / 1.09 * 0.09
            double fare = MapUtils.getDoubleValue(ticket, EntityMeta.TicketPlane.FARE.code(), 0.0);
            double fuelSurcharge = MapUtils.getDoubleValue(ticket, EntityMeta.TicketPlane.FUEL_SURCHARGE.code(), 0.0);
            double totalFare = MapUtils.getDoubleValue(ticket, EntityMeta.TicketPlane.TOTAL.code(), 0.0);

            // Worked example: fare 1000 and fuel surcharge 90 give 1090 / 1.09 * 0.09 = 90.00 in
            // tax. The tax-inclusive figure comes from the separate TOTAL field, and missing
            // values count as 0.
            double taxAmount = (fare + fuelSurcharge) / 1.09 * 0.09;
            totalAmountWithTax.set(totalAmountWithTax.get().add(BigDecimal.valueOf(totalFare).setScale(2, BigDecimal.ROUND_HALF_UP)));
            totalTaxAmount.set(totalTaxAmount.get().add(BigDecimal.valueOf(taxAmount).setScale(2, BigDecimal.ROUND_HALF_UP)));
            return;
        }

        // Other tickets use their stored amounts, with missing values as 0. Train and bus tickets
        // have their tax recomputed from the tax-inclusive amount: 109.00 on a train ticket gives
        // 9.00, and 103.00 on a bus ticket gives 3.00.
        double amountWithTax = MapUtils.getDoubleValue(ticket, EntityMeta.Ticket.AMOUNT_WITH_TAX.code(), 0.0);
        double taxAmount = MapUtils.getDoubleValue(ticket, EntityMeta.Ticket.TAX_AMOUNT.code(), 0.0);
        if (ticketCode.contains(EntityMeta.TicketTrain.code()) || ticketCode.contains(EntityMeta.CompareTicketTrain.code())) {
            //火车票：税额 = 合计金额 / 1.09 * 0.09
            taxAmount = amountWithTax / 1.09 * 0.09;
        } else if (ticketCode.contains(EntityMeta.TicketBus.code()) || ticketCode.contains(EntityMeta.CompareTicketBus.code())) {
            //汽车票：税额 = 合计金额 / 1.03 * 0.03
            taxAmount = amountWithTax / 1.03 * 0.03;
        }

        // BigDecimal.valueOf plus rounding means a double result such as 8.9999999999 from the
        // division is added as 9.00.
        totalAmountWithTax.set(totalAmountWithTax.get().add(BigDecimal.valueOf(amountWithTax).setScale(2, BigDecimal.ROUND_HALF_UP)));
        totalTaxAmount.set(totalTaxAmount.get().add(BigDecimal.valueOf(taxAmount).setScale(2, BigDecimal.ROUND_HALF_UP)));
    }

    @Override
    public List<Map<String, Object>> selectTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode) {
        return ticketService.selectTicketByImageIds(tenantId, imageIds, entityCode);
    }

    /**
     * Sole constructor, through which Spring injects the five collaborators. pdfVerifyLimit is
     * filled in afterwards by field injection.
     */
    public TicketFacadeImpl(TicketService ticketService,
                            ConfigService configService,
                            ImageService imageService,
                            VerifyService verifyService,
                            ConfigSettingsService configSettingsService) {
        this.ticketService = ticketService;
        this.configService = configService;
        this.imageService = imageService;
        this.verifyService = verifyService;
        this.configSettingsService = configSettingsService;
    }

}
