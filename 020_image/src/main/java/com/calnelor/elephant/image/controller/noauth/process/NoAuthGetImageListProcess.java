/*
 * Returns one page of a bill's images for the logged-in user's tenant, along with ticket totals
 * and a cover-image count. It checks the bill code, then searches images by the request's ticket
 * conditions. Each image is enriched with flags from its tickets and with the name of its ticket
 * type. The same ticket conditions then drive a ticket statistics query. The image search runs
 * again with a cover flag and a page size of one. One shared searchBean feeds all three queries
 * and is changed just before the last one, so the order of the steps matters.
 */
package com.calnelor.elephant.image.controller.noauth.process;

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
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.mapper.ImageSearchMapper;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Service
public class NoAuthGetImageListProcess extends AbstractProcess<GetImageListRequest, ImageSearchResultBean> {


    private final ImageFacade imageFacade;
    private final TicketFacade ticketFacade;
    private final ImageSearchMapper mapper;
    private final EntityServiceWrapper entityService;


    @Override
    protected void check(GetImageListRequest request) throws ValidationException {
        super.check(request);
        // Rejects the request when the bill code is empty, after the base class checks have run.
        checkEmpty(request.getBillCode(),"单据CODE不能为空");
    }

    @Override
    protected CommonResponse<ImageSearchResultBean> process(GetImageListRequest request) throws RuntimeException {
        // A current user is required even on this path because its tenant id scopes every query
        // below.
        IAuthorizedUser user = UserInfoHolder.get();
        if(user == null) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        ImageSearchBean searchBean = mapper.map(request);
        // The tenant comes from the logged-in user and replaces any tenant value the mapper might
        // have set from the request.
        searchBean.setTenantId(user.getTenantId());
        //通过票据的条件检索 符合条件的单据的影像信息
        DataCollection<Image> imageList = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.Image.code());
        // When no image matches, an empty bean is returned at once and the ticket, statistics and
        // cover queries are skipped.
        if(ValidatorUtil.isEmpty(imageList.getRows())) {
            return CommonResponse.ok("成功", new ImageSearchResultBean());
        }
        //根据影像ID查询对应票据信息 用源信息里面的数据
        List<Long> imageIds = imageList.getRows().stream().map(Image::getId).collect(Collectors.toList());
        List<Ticket> ticketList = ticketFacade.selectBaseTicketByImageIds(user.getTenantId(), imageIds, EntityMeta.Ticket.code());
        // An image may have several tickets, so tickets are grouped per image id; images without
        // tickets have no key in the map.
        Map<Long, List<Ticket>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(Ticket::getImageId));
        //转换影像列表
        ImageListResult<ImageDTO> result = new ImageListResult<>(imageList.getRowNum().longValue(), imageList.getRows().stream().map(entity -> {
            ImageDTO dto = mapper.map(entity);
            StringBuilder sb = new StringBuilder();
            // For image id 42 the path is /view/bill/image/42, then the file type handle, then
            // ?rid=<current millis>&keyCode=<request rid>. The millis value makes the URL differ
            // on each call.
            sb.append("/view/bill/image/").append(entity.getId()).append(entity.getFileTypeHandle()).append("?rid=");
            sb.append(System.currentTimeMillis()).append("&keyCode=").append(request.getRid());
            dto.setFileUrl(sb.toString());
            // The handle and origin URLs are cleared, so only the view path above reaches the
            // caller.
            dto.setFileUrlHandle(null);
            dto.setFileUrlOrigin(null);
            // All four flags default to NO and change only when the image has tickets.
            dto.setIsAdd(YesOrNoEnum.NO.getCode());
            dto.setIsChange(YesOrNoEnum.NO.getCode());
            dto.setIsReplace(YesOrNoEnum.NO.getCode());
            dto.setAuditBackStatus(YesOrNoEnum.NO.getCode());
            List<Ticket> tickets = ticketMap.get(entity.getId());
            if(ValidatorUtil.isNotEmpty(tickets)) {
                // A flag is YES when any of the image's tickets has it set to 1. For example, with
                // two tickets where only one has isAdd 1, isAdd becomes YES.
                dto.setIsAdd(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsAdd())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                dto.setIsChange(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsChange())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                dto.setIsReplace(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getIsReplace())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                dto.setAuditBackStatus(tickets.stream().anyMatch(ticket -> YesNo._1.getCode().equals(ticket.getAuditBackStatus())) ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
            }
            //票据信息
            if(ValidatorUtil.isEmpty(dto.getTicketCode())) {
                return dto;
            }
            IEntityClass ec = entityService.loadByCode(dto.getTicketCode()).orElse(null);
            if(ec == null) {
                return dto;
            }
            dto.setTicketName(ec.name());
            return dto;
        }).collect(Collectors.toList()));

        //计算其中的张数信息（金额统计）
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, searchBean.getTenantId())
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, searchBean.getBillCode());
        // Empty ticket params are skipped. A comma-separated value such as "a,b" becomes an in
        // condition on [a, b], and a single value "a" becomes an eq condition.
        searchBean.getTicketParams().entrySet().stream().filter(entry -> ValidatorUtil.isNotEmpty(entry.getValue())).forEach(entry -> {
            String[] values = entry.getValue().split(",");
            //多个值 in
            if(values.length > 1) {
                ticketBuilder.field(entry.getKey(), ConditionOp.in, values);
            } else {
                ticketBuilder.field(entry.getKey(), ConditionOp.eq, entry.getValue());
            }
        });
        //金额信息统计
        TicketStatisticsDto ticketStatisticsDto = ticketFacade.statisticsTicketByParams(user.getTenantId(), ticketBuilder, EntityMeta.Ticket.code());
        // The bean mapped from the statistics becomes the response, and the cover count and image
        // page are added to it next.
        ImageSearchResultBean resultBean = mapper.map(ticketStatisticsDto);
        //计算影像中的封面数量
        searchBean.setCountCoverFlag(true);
        // Only getRowNum is read from this search, so fetching one row is enough to get the count.
        searchBean.setPageSize(1);
        long billCoverCount = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.Image.code()).getRowNum().longValue();
        resultBean.setBillCoverTotal(billCoverCount);
        //设置影像相关信息
        resultBean.setTotal(result.getTotal());
        resultBean.setList(result.getList());
        //返回结果
        return CommonResponse.ok("成功", resultBean);
    }

    /**
     * All four dependencies are injected through this constructor and are never reassigned.
     */
    public NoAuthGetImageListProcess(ImageFacade imageFacade, TicketFacade ticketFacade, ImageSearchMapper mapper, EntityServiceWrapper entityService) {
        this.imageFacade = imageFacade;
        this.ticketFacade = ticketFacade;
        this.mapper = mapper;
        this.entityService = entityService;
    }

}
