/*
 * Builds one page of a bill's compare images together with ticket statistics for that bill.
 * process searches images with the mapped request for the user's tenant. It then loads the tickets
 * of those images in one query and groups them by image id to set four yes/no flags on each image
 * DTO. Next it runs ticket statistics by tenant, bill code and the non-empty ticket parameters.
 * Finally it reuses the same search bean with cover counting on and page size 1, and takes the row
 * count as the cover total.
 */
package com.calnelor.elephant.image.controller.compare.image.process.imagelist;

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

@Service
public class DefaultCompareImageListProcess extends AbstractProcess<GetImageListRequest, ImageSearchResultBean> {

    private final ImageFacade imageFacade;

    private final TicketFacade ticketFacade;

    private final ImageSearchMapper mapper;

    @Override
    protected void check(GetImageListRequest request) throws ValidationException {
        super.check(request);
        // The statistics query below filters on the bill code, so it must be present.
        checkEmpty(request.getBillCode(), "单据CODE不能为空");
    }

    @Override
    protected CommonResponse<ImageSearchResultBean> process(GetImageListRequest request) throws RuntimeException {

        IAuthorizedUser user = UserInfoHolder.get();
        if (user == null) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        ImageSearchBean searchBean = mapper.map(request);
        searchBean.setTenantId(user.getTenantId());
        DataCollection<Image> imageList = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.CompareImage.code());

        // When the page has no images, the response carries an empty result bean, and totals,
        // statistics and the cover count are not computed.
        if (ValidatorUtil.isEmpty(imageList.getRows())) {
            return CommonResponse.ok("成功", new ImageSearchResultBean());
        }

        //聚合对象
        List<Long> imageIds = imageList.getRows().stream().map(Image::getId).collect(Collectors.toList());
        List<Ticket> ticketList = ticketFacade.selectBaseTicketByImageIds(user.getTenantId(), imageIds, EntityMeta.CompareTicket.code());
        // Grouping by image id lets each DTO look up its own tickets instead of rescanning the
        // list; an image without tickets gets null from the map.
        Map<Long, List<Ticket>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(Ticket::getImageId));

        // The total comes from the search's row number, while the list holds only the rows
        // returned for this page.
        ImageListResult<ImageDTO> result = new ImageListResult(
                imageList.getRowNum(),
                imageList.getRows().stream()
                        .map(entity -> {
                            ImageDTO dto = mapper.map(entity);
                            // Builds the compare-image endpoint path from the id followed by the
                            // file type handle, with the current millis as rid. For example, id 42
                            // yields the path ending in 42, then the handle, then ?rid= and the
                            // time, so each response gives a different URL.
                            dto.setFileUrl("/api/image-saas/v1/compare/image/" + entity.getId() + entity.getFileTypeHandle() + "?rid=" + System.currentTimeMillis());
                            // The handle and origin URLs are cleared, so the DTO carries only the
                            // endpoint URL.
                            dto.setFileUrlHandle(null);
                            dto.setFileUrlOrigin(null);
                            // All four flags default to NO and stay NO when the image has no
                            // tickets.
                            dto.setIsAdd(YesOrNoEnum.NO.getCode());
                            dto.setIsChange(YesOrNoEnum.NO.getCode());
                            dto.setIsReplace(YesOrNoEnum.NO.getCode());
                            dto.setAuditBackStatus(YesOrNoEnum.NO.getCode());
                            List<Ticket> tickets = ticketMap.get(entity.getId());
                            if (ValidatorUtil.isNotEmpty(tickets)) {
                                // A flag becomes YES if any one of the image's tickets has that
                                // field equal to YesNo._1's code.
                                dto.setIsAdd(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsAdd())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                                dto.setIsChange(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsChange())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                                dto.setIsReplace(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsReplace())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                                dto.setAuditBackStatus(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getAuditBackStatus())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                            }
                            return dto;
                        }).collect(Collectors.toList())
        );

        // Statistics cover every ticket of the bill in the tenant, not only the tickets of images
        // on the current page.
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, searchBean.getTenantId())
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, searchBean.getBillCode());

        // Parameters with empty values are skipped. A comma-separated value becomes an in
        // condition, so "A,B" gives in [A, B], while a value without commas, such as "A", gives an
        // eq condition.
        searchBean.getTicketParams().entrySet()
                .stream().filter(entry -> ValidatorUtil.isNotEmpty(entry.getValue()))
                .forEach(entry -> {
                    String[] values = entry.getValue().split(",");
                    if (values.length > 1) {
                        ticketBuilder.field(entry.getKey(), ConditionOp.in, values);
                    } else {
                        ticketBuilder.field(entry.getKey(), ConditionOp.eq, entry.getValue());
                    }
                });

        TicketStatisticsDto ticketStatisticsDto = ticketFacade.statisticsTicketByParams(user.getTenantId(), ticketBuilder, EntityMeta.CompareTicket.code());
        ImageSearchResultBean resultBean = mapper.map(ticketStatisticsDto);

        // The shared searchBean is changed only after the page search. With the cover flag on and
        // page size 1, only the row count of this second search is used.
        searchBean.setCountCoverFlag(true);
        searchBean.setPageSize(1);
        //封面影像
        long billCoverCount = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.CompareImage.code()).getRowNum();
        resultBean.setBillCoverTotal(billCoverCount);
        // Total and list come from the first search, so the cover query's changes to searchBean do
        // not affect them.
        resultBean.setTotal(result.getTotal());
        resultBean.setList(result.getList());

        return CommonResponse.ok("成功", resultBean);
    }

    /**
     * All three collaborators are required at construction and are never reassigned.
     */
    public DefaultCompareImageListProcess(ImageFacade imageFacade, TicketFacade ticketFacade, ImageSearchMapper mapper) {
        this.imageFacade = imageFacade;
        this.ticketFacade = ticketFacade;
        this.mapper = mapper;
    }
}
