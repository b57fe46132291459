/*
 * Spring service that serves image queries for a bill. Mapping and cover-image lookups pass
 * straight to ImageService. The custom search builds an image query and, when ticket filters
 * exist, first queries tickets to find the image IDs they point to, then limits the image query to
 * those IDs. The bean's ticket parameter map is filled in place before that ticket query runs, so
 * the image query is run last.
 */
package com.calnelor.elephant.image.core.facade.application.collect.image;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.MappingResult;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ImageFacadeImpl implements ImageFacade {

    /**
     * Both services arrive through the constructor that Lombok generates for the final fields.
     */
    private final ImageService imageService;

    private final TicketService ticketService;

    @Override
    public MappingResult mapping(Long tenantId, JSONObject discern) {
        return imageService.mapping(tenantId, discern);
    }

    @Override
    public List<Image> selectCoverImageList(Long tenantId, String billCode, String entityCode) {
        return imageService.selectCoverImageList(tenantId, billCode, entityCode);
    }

    @Override
    public DataCollection<Image> selectBillImagesByCustomTicketParams(ImageSearchBean bean, String entityCode) {
        // The ticket entity is chosen from the prefix of entityCode; any code starting with
        // "compare" searches compare tickets, and every other code searches normal tickets.
        String ticketCode = EntityMeta.Ticket.code();
        if (entityCode.startsWith("compare")) {
            ticketCode = EntityMeta.CompareTicket.code();
        }

        // The base query always limits results to the tenant and bill and sorts them by file
        // order, ascending.
        RequestBuilder imageRequestBuilder = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, bean.getTenantId())
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, bean.getBillCode())
                .sort(EntityMeta.Image.FILE_ORDER.code(), "asc");
        if (CollectionUtils.isNotEmpty(bean.getImageIds())) {
            imageRequestBuilder.field(EntityMeta.Image.ID.code(), ConditionOp.in, bean.getImageIds());
        }

        // Paging is set only when the bean supplies it; a null page number or size leaves the
        // builder's own setting.
        if (null != bean.getPageNo()) {
            imageRequestBuilder.pageNo(bean.getPageNo());
        }
        if (null != bean.getPageSize()) {
            imageRequestBuilder.pageSize(bean.getPageSize());
        }

        // These filters are written into the bean's own ticketParams map, so that map must be
        // non-null whenever an invoice type or status 0 to 4 is given.
        if (ValidatorUtil.isNotEmpty(bean.getInvoiceType())) {
            bean.getTicketParams().put(EntityMeta.Ticket.INVOICE_TYPE.code(), bean.getInvoiceType());
        }
        // Status codes map to ticket flags: 0 requires both exception and warning off, 1 exception
        // on, 2 warning on, 3 added, 4 changed. Code 5 filters the images themselves by returned
        // status, and any other value adds no filter.
        if (null != bean.getExceptionStatus()) {
            switch (bean.getExceptionStatus()) {
                // 无异常
                case 0:
                    bean.getTicketParams().put(EntityMeta.Ticket.EXCEPTION_STATUS.code(), YesNo._0.getCode());
                    bean.getTicketParams().put(EntityMeta.Ticket.WARNING_STATUS.code(), YesNo._0.getCode());
                    break;
                // 有异常
                case 1:
                    bean.getTicketParams().put(EntityMeta.Ticket.EXCEPTION_STATUS.code(), YesNo._1.getCode());
                    break;
                // 有警告
                case 2:
                    bean.getTicketParams().put(EntityMeta.Ticket.WARNING_STATUS.code(), YesNo._1.getCode());
                    break;
                // 新增
                case 3:
                    bean.getTicketParams().put(EntityMeta.Ticket.IS_ADD.code(), YesNo._1.getCode());
                    break;
                // 变更
                case 4:
                    bean.getTicketParams().put(EntityMeta.Ticket.IS_CHANGE.code(), YesNo._1.getCode());
                    break;
                // 已退回影像
                case 5:
                    imageRequestBuilder.field(EntityMeta.Image.RETURN_STATUS.code(), ConditionOp.eq, ImageReturnStatusEnum.BACK.getCode());
                    break;
                default:
                    break;
            }
        }

        // Ticket filtering runs only when at least one ticket parameter exists, and it fetches
        // only the image ID of each matching ticket.
        if (ValidatorUtil.isNotEmpty(bean.getTicketParams())) {
            RequestBuilder ticketRequestBuilder = new RequestBuilder()
                    .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, bean.getTenantId())
                    .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, bean.getBillCode())
                    .item(EntityMeta.Ticket.IMAGE_ID.code());
            // Entries with empty values are dropped. A value with commas becomes an IN filter, so
            // "a,b" gives in [a, b], while "a" gives eq "a".
            bean.getTicketParams().entrySet().stream().filter(params -> ValidatorUtil.isNotEmpty(params.getValue()))
                    .forEach(params -> {
                        String[] values = params.getValue().split(",");
                        if (values.length > 1) {
                            ticketRequestBuilder.field(params.getKey(), ConditionOp.in, values);
                        } else {
                            ticketRequestBuilder.field(params.getKey(), ConditionOp.eq, params.getValue());
                        }
                    });
            List<Ticket> tickets = ticketService.selectTicketByParams(bean.getTenantId(), ticketRequestBuilder, ticketCode);
            // With no matching ticket, the image query is skipped and an empty result with total 0
            // comes back.
            if (ValidatorUtil.isEmpty(tickets)) {
                return new DataCollection<>(0, new ArrayList<>());
            }
            List<Long> imageIds = tickets.stream().map(Ticket::getImageId).collect(Collectors.toList());
            imageRequestBuilder.field(EntityMeta.Image.ID.code(), ConditionOp.in, imageIds);
        }

        // The cover flag narrows the result to images of the bill image type; null or false leaves
        // all types.
        if (Boolean.TRUE.equals(bean.getCountCoverFlag())) {
            imageRequestBuilder.field(EntityMeta.Image.IMAGE_TYPE.code(), ConditionOp.eq, ImageTypeEnum.BILL.getCode());
        }
        return imageService.selectByParams(bean.getTenantId(), imageRequestBuilder, entityCode);
    }

}
