/*
 * Answers an image list query for one bill. It loads the current tenant's images that match the
 * search and marks each image with flags rolled up from its tickets. It then adds ticket
 * statistics and a whole-bill cover count. check requires a bill code, and process reads the
 * logged-in user from UserInfoHolder. The search bean built at the start of process is reused and
 * changed for the final count query, so it is changed only after the list query has already run.
 */
package com.calnelor.elephant.image.controller.image.process.imagelist;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.image.bean.ImageListResult;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.facade.application.collect.image.ImageFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.dto.statistics.TicketStatisticsDto;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.mapper.ImageSearchMapper;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * [影像]-获取影像查询详情
 */
@Service
public class DefaultImageListProcess extends AbstractProcess<GetImageListRequest, ImageSearchResultBean> {

    /**
     * Injected through the constructor and never reassigned, so the class keeps no mutable state
     * of its own between calls.
     */
    private final ImageFacade imageFacade;
    private final TicketFacade ticketFacade;
    private final ImageSearchMapper mapper;

    @Override
    protected void check(GetImageListRequest request) throws ValidationException {
        // The parent checks run first, and then the bill code must be non-empty.
        super.check(request);
        checkEmpty(request.getBillCode(), "单据CODE不能为空");
    }

    @Override
    protected CommonResponse<ImageSearchResultBean> process(GetImageListRequest request) throws RuntimeException {
        // Every query below is scoped by this user's tenant id, so a missing login stops the
        // request before any lookup.
        IAuthorizedUser user = UserInfoHolder.get();
        if (user == null) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        ImageSearchBean searchBean = mapper.map(request);
        // The tenant id comes from the login context and overwrites whatever the mapped request
        // carried.
        searchBean.setTenantId(user.getTenantId());
        DataCollection<Image> imageList = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.Image.code());
        // With no matching images the response is an empty result bean, so no ticket statistics or
        // bill cover count are computed.
        if (ValidatorUtil.isEmpty(imageList.getRows())) {
            return CommonResponse.ok("成功", new ImageSearchResultBean());
        }
        List<Long> imageIds = imageList.getRows().stream().map(Image::getId).collect(Collectors.toList());
        // Tickets for all listed images are fetched in one call and then grouped by image id, so
        // an image with no tickets has no map entry.
        List<Ticket> ticketList = ticketFacade.selectBaseTicketByImageIds(user.getTenantId(), imageIds, EntityMeta.Ticket.code());
        Map<Long, List<Ticket>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(Ticket::getImageId));

        ImageListResult<ImageDTO> result = new ImageListResult<>(imageList.getRowNum(), imageList.getRows().stream().map(entity -> {
            ImageDTO dto = mapper.map(entity);
            // The id and file type handle are joined with no separator, and the rid query value is
            // the current time in milliseconds, so each response gives a different URL.
            dto.setFileUrl("/api/image-saas/v1/image/" + entity.getId() + entity.getFileTypeHandle() + "?rid=" + System.currentTimeMillis());
            dto.setFileUrlHandle(null);
            dto.setFileUrlOrigin(null);
            // These NO defaults stay in place for images that have no tickets.
            dto.setIsAdd(YesOrNoEnum.NO.getCode());
            dto.setIsChange(YesOrNoEnum.NO.getCode());
            dto.setIsReplace(YesOrNoEnum.NO.getCode());
            dto.setAuditBackStatus(YesOrNoEnum.NO.getCode());
            List<Ticket> tickets = ticketMap.get(entity.getId());
            if (ValidatorUtil.isNotEmpty(tickets)) {
                // A flag becomes YES when at least one ticket of the image carries the YesNo._1
                // code. For example, if one of three tickets has it in isAdd, isAdd is YES.
                dto.setIsAdd(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsAdd())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                dto.setIsChange(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsChange())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                dto.setIsReplace(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsReplace())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                dto.setAuditBackStatus(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getAuditBackStatus())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
            }
            return dto;
        }).collect(Collectors.toList()));

        //  聚合影像小票统计信息
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, searchBean.getTenantId())
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, searchBean.getBillCode());

        // Only non-empty ticket parameters add a filter. A value such as "a,b" splits into two
        // parts and becomes an in condition on [a, b]. A value such as "a" becomes an eq condition
        // on the unsplit string.
        searchBean.getTicketParams().entrySet()
                .stream()
                .filter(entry -> ValidatorUtil.isNotEmpty(entry.getValue()))
                .forEach(entry -> {
                    String[] values = entry.getValue().split(",");
                    if (values.length > 1) {
                        ticketBuilder.field(entry.getKey(), ConditionOp.in, values);
                    } else {
                        ticketBuilder.field(entry.getKey(), ConditionOp.eq, entry.getValue());
                    }
                });
        TicketStatisticsDto ticketStatisticsDto = ticketFacade.statisticsTicketByParams(user.getTenantId(), ticketBuilder, EntityMeta.Ticket.code());
        // The mapped statistics bean becomes the response body, and the count, total and list are
        // filled in next.
        ImageSearchResultBean resultBean = mapper.map(ticketStatisticsDto);

        // 整单数量
        searchBean.setCountCoverFlag(true);
        // With countCoverFlag set and a page size of 1, the same search is reused only to read its
        // row count, not its rows.
        searchBean.setPageSize(1);
        long billCoverCount = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.Image.code()).getRowNum();
        resultBean.setBillCoverTotal(billCoverCount);
        // The total is the row count reported by the first query, not the size of the returned
        // page.
        resultBean.setTotal(result.getTotal());
        resultBean.setList(result.getList());
        return CommonResponse.ok("成功", resultBean);
    }


    public DefaultImageListProcess(ImageFacade imageFacade, TicketFacade ticketFacade, ImageSearchMapper mapper) {
        this.imageFacade = imageFacade;
        this.ticketFacade = ticketFacade;
        this.mapper = mapper;
    }
}
