/*
 * Serves ticket queries and writes for the comparison flow, passing most calls through to
 * CompareTicketService. Ticket-type lists are built from the tenant's ticket-type dictionary:
 * entries matching the requested page are gathered and their business-object codes rewritten with
 * a compare_ prefix. The result is then either deduplicated by that code or stripped of
 * multi-invoice types. Bill ticket lists are enriched with the handled file URL and file name of
 * each linked comparison image. The two saveTicketVirtual overloads build the same virtual ticket
 * from two image models and insert it.
 */
package com.calnelor.elephant.image.core.facade.application.compare.ticket;

import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.mapper.TicketTypeMapper;
import com.calnelor.elephant.image.core.business.application.compare.image.service.CompareImageService;
import com.calnelor.elephant.image.core.business.application.compare.ticket.service.CompareTicketService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.CheckSignStatus;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;
import com.calnelor.imagesaas.entity.TicketVirtual;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CompareTicketFacadeImpl implements CompareTicketFacade {

    private static final Logger log = LoggerFactory.getLogger(CompareTicketFacadeImpl.class);

    private final CompareTicketService ticketService;
    private final CompareImageService imageService;
    /**
     * 配置信息
     */
    private final ConfigService configService;

    private final TicketTypeMapper ticketTypeMapper;

    @Override
    public Map<String, Object> selectTicketByCheckTaskId(String checkTaskId) {
        return ticketService.selectTicketByCheckTaskId(checkTaskId);
    }

    @Override
    public Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo) {
        return ticketService.updateVerifyResult(ticketVerifyInfo);
    }

    @Override
    public List<TicketTypeConfig> getTicketTypeList(Long tenantId, String pageCode) {
        // The configs returned here already carry the rewritten compare-prefixed codes, so
        // deduplication below works on those codes.
        List<TicketTypeConfig> configList = this.selectTicketTypeConfig(tenantId, pageCode);

        if (ValidatorUtil.isEmpty(configList)) {
            return new ArrayList<>();
        }
        /**
         * 去掉重复的类型
         */
        List<TicketTypeConfig> resultList = new LinkedList<>();
        List<String> boCodes = new ArrayList<>();
        // Keeps the first config for each code in dictionary order; for codes A, B, A the result
        // is A, B. A later duplicate is dropped even if its other fields differ.
        configList.forEach(r -> {
            if (boCodes.contains(r.getBoCode())) {
                return;
            }
            boCodes.add(r.getBoCode());
            resultList.add(r);
        });

        return resultList;
    }

    @Override
    public List<TicketTypeConfig> getInvoiceTypeList(Long tenantId, String pageCode) {
        List<TicketTypeConfig> configList = this.selectTicketTypeConfig(tenantId, pageCode);

        if (ValidatorUtil.isEmpty(configList)) {
            return new ArrayList<>();
        }
        // Drops configs whose invoice type is the multi code. Unlike getTicketTypeList, this does
        // no deduplication, so the same code can appear more than once.
        configList = configList.stream().filter(r -> !InvoiceType.MULTI.getCode().equals(r.getInvoiceType())).
                collect(Collectors.toList());
        return configList;
    }

    private List<TicketTypeConfig> selectTicketTypeConfig(Long tenantId, String pageCode) {
        List<TicketTypeConfig> configList = new ArrayList<>();
        List<TicketTypeInfo> ticketTypeInfos = configService.selectDict(tenantId, DictEnum.TICKET_TYPE_CONFIG.getCode(),
                TicketTypeInfo.class);
        // Raw dictionary entries pass through ticketTypeMapper before any page filtering; an empty
        // mapped result yields an empty list.
        List<TicketTypeInfo> newTicketTypeInfos = ticketTypeMapper.mapper(ticketTypeInfos);

        if (ValidatorUtil.isEmpty(newTicketTypeInfos)) {
            return new ArrayList<>();
        }
        newTicketTypeInfos.forEach(r -> {
            // An entry matches when its page code contains pageCode. Each return only ends the
            // current lambda call, so every matching entry with ticket types contributes and
            // entries without them are skipped.
            if (r.getPageCode().contains(pageCode)) {
                if (ValidatorUtil.isEmpty(r.getTicketType())) {
                    return;
                }
                configList.addAll(r.getTicketType());
                return;
            }
        });

        // Codes are rewritten in place on the collected config objects: prefixed with compare_,
        // then run through NameUtils.cameName and firstLowerName.
        for (TicketTypeConfig ticketTypeConfig : configList) {
            String boCode = ticketTypeConfig.getBoCode();
            boCode = "compare_" + boCode;
            ticketTypeConfig.setBoCode(NameUtils.firstLowerName(NameUtils.cameName(boCode)));

        }

        return configList;
    }

    @Override
    public List<Map<String, Object>> getBaseTicketListByBillCode(Long tenantId, String billCode) {
        return ticketService.getBaseTicketListByBillCode(tenantId, billCode);
    }

    @Override
    public List<Map<String, Object>> getTicketListByBillCode(Long tenantId, String billCode) {
        List<Map<String, Object>> ticketList = ticketService.getBaseTicketListByBillCode(tenantId, billCode);

        if (ValidatorUtil.isEmpty(ticketList)) {
            return new ArrayList<>();
        }
        // Image ids are taken only from tickets that have one and are parsed through toString, so
        // values stored as numbers or as numeric strings both work.
        List<Long> imageIds = ticketList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.get(EntityMeta.CompareTicket.IMAGE_ID.code()))).map(r -> Long.valueOf(r.get(EntityMeta.CompareTicket.IMAGE_ID.code()).toString())).collect(Collectors.toList());

        /**
         * 查询对应的图像
         */
        List<CompareImage> imageList = imageService.selectImages(tenantId, imageIds);
        // When no images are found, the tickets are returned without image_url or file_name.
        if (ValidatorUtil.isEmpty(imageList)) {
            return ticketList;
        }
        // Collectors.toMap throws IllegalStateException if the image list holds the same id twice.
        Map<Long, CompareImage> imageMap = imageList.stream().collect(Collectors.toMap(CompareImage::getId, Function.identity()));
        ticketList.forEach(r -> {
            // Tickets without an image id, or whose image was not found, are left unchanged.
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
    public Long saveTicketVirtual(ImageEntity imageEntity, Long imageId) {
        TicketVirtual entity = new TicketVirtual();
        entity.setTicketCode(EntityMeta.CompareTicketVirtual.code());
        entity.setInvoiceType(InvoiceType.VIRTUAL.getCode());
        entity.setBatchNo(imageEntity.getBatchNo());
        entity.setTenantId(imageEntity.getTenantId());
        entity.setImageId(imageId);
        // This overload converts isPublic with toString, so a null value throws here; the
        // CompareImage overload passes it through unchanged.
        entity.setIsPublic(imageEntity.getIsPublic().toString());
        entity.setCreateUserCode(imageEntity.getCreateUserCode());
        entity.setCreateUserId(imageEntity.getCreateUserId());
        entity.setCreateUserName(imageEntity.getCreateUserName());
        // The creator doubles as the scan user, and create and scan time share one timestamp.
        entity.setScanUserId(imageEntity.getCreateUserId());
        entity.setScanUserName(imageEntity.getCreateUserName());
        LocalDateTime time = LocalDateTime.now();
        entity.setCreateTime(time);
        entity.setScanTime(time);
        entity.setSystemSource(imageEntity.getImageSource());
        entity.setCheckStatus(CheckStatus._4.getCode());
        entity.setCheckSignStatus(CheckSignStatus._3.getCode());
        // A ticket with a bill code is marked hooked to it; otherwise it is marked unhooked and
        // "-" stands in as the bill code.
        if (ValidatorUtil.isNotEmpty(imageEntity.getBillCode())) {
            entity.setIsHooked(YesNo._1.getCode());
            entity.setBillCode(imageEntity.getBillCode());
        } else {
            entity.setIsHooked(YesNo._0.getCode());
            entity.setBillCode("-");
        }

        // Returns the id that insertTicket assigns to the new virtual ticket.
        return ticketService.insertTicket(EntityMeta.CompareTicketVirtual.code(), entity.toOQSMap());
    }

    @Override
    public Long saveTicketVirtual(CompareImage image, Long imageId) {
        TicketVirtual entity = new TicketVirtual();
        entity.setTicketCode(EntityMeta.CompareTicketVirtual.code());
        entity.setInvoiceType(InvoiceType.VIRTUAL.getCode());
        entity.setBatchNo(image.getBatchNo());
        entity.setTenantId(image.getTenantId());
        entity.setImageId(imageId);
        // Apart from isPublic being passed as is, this body matches the ImageEntity overload field
        // for field.
        entity.setIsPublic(image.getIsPublic());
        entity.setCreateUserCode(image.getCreateUserCode());
        entity.setCreateUserId(image.getCreateUserId());
        entity.setCreateUserName(image.getCreateUserName());
        entity.setScanUserId(image.getCreateUserId());
        entity.setScanUserName(image.getCreateUserName());
        LocalDateTime time = LocalDateTime.now();
        entity.setCreateTime(time);
        entity.setScanTime(time);
        entity.setSystemSource(image.getImageSource());
        entity.setCheckStatus(CheckStatus._4.getCode());
        entity.setCheckSignStatus(CheckSignStatus._3.getCode());
        if (ValidatorUtil.isNotEmpty(image.getBillCode())) {
            entity.setIsHooked(YesNo._1.getCode());
            entity.setBillCode(image.getBillCode());
        } else {
            entity.setIsHooked(YesNo._0.getCode());
            entity.setBillCode("-");
        }

        return ticketService.insertTicket(EntityMeta.CompareTicketVirtual.code(), entity.toOQSMap());
    }

    @Override
    public List<TicketEntity> selectHookedTicket() {
        // Passes straight through to the ticket service.
        return ticketService.selectHookedTicket();
    }

    public CompareTicketFacadeImpl(CompareTicketService ticketService, CompareImageService imageService,
                                   ConfigService configService, TicketTypeMapper ticketTypeMapper) {
        this.ticketService = ticketService;
        this.imageService = imageService;
        this.configService = configService;
        this.ticketTypeMapper = ticketTypeMapper;
    }
}
