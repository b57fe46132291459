/*
 * Serves two operations on shared tickets, and both first read the ticket through the plain entity
 * service. shareImage resolves the ticket's image and the target users in the caller's tenant,
 * then hands all three to MultipurposeApplicationService to copy the ticket; editUsedAmount passes
 * the ticket and a new amount to MultipurposeService and returns the resulting used and balance
 * amounts. Each failed lookup comes back as a failed response.
 */
package com.calnelor.elephant.image.controller.multipurpose;

import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ShareImageRequest;
import com.calnelor.elephant.image.client.model.UsedAmountRequest;
import com.calnelor.elephant.image.client.model.UsedAmountResponse;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.impl.MultipurposeApplicationService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.multipurpose.MultipurposeService;
import com.calnelor.elephant.image.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;

/**
 * 一票多用: shares a ticket (with its image and invoice details) with other users of the tenant,
 * and edits the amount one user reports of a ticket that several users use.
 */
@Service
public class MultipurposeProcess {

    private final PlainEntityServiceWrapper entityService;

    private final MultipurposeService multipurposeService;

    private final MultipurposeApplicationService multipurposeApplicationService;

    private final UserCenterFacade userCenterFacade;

    public MultipurposeProcess(PlainEntityServiceWrapper entityService, MultipurposeService multipurposeService,
                               MultipurposeApplicationService multipurposeApplicationService, UserCenterFacade userCenterFacade) {
        this.entityService = entityService;
        this.multipurposeService = multipurposeService;
        this.multipurposeApplicationService = multipurposeApplicationService;
        this.userCenterFacade = userCenterFacade;
    }

    public CommonResponse<String> shareImage(ShareImageRequest request) {
        IAuthorizedUser user = UserInfoHolder.get();
        Map<String, Object> ticket = entityService.findOne(EntityMeta.Ticket.code(), request.getTicketId());
        if (ValidatorUtil.isEmpty(ticket)) {
            return CommonResponse.failed("单证不存在");
        }
        // MapUtils.getLongValue yields 0 when the ticket has no image id, so the image lookup then
        // runs with id 0.
        Map<String, Object> image = entityService.findOne(EntityMeta.Image.code(),
                MapUtils.getLongValue(ticket, EntityMeta.Ticket.IMAGE_ID.code()));
        if (ValidatorUtil.isEmpty(image)) {
            return CommonResponse.failed("影像不存在");
        }
        // Each share id is looked up in the caller's tenant, and any id with no user drops out of
        // the list.
        List<UserDto> shareUsers = request.getShareUserIds().stream()
                .map(id -> userCenterFacade.getUserById(id, user.getTenantId()))
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        // A shorter list means at least one id has no user in this tenant, and then nothing is
        // shared; duplicate ids each resolve, so they pass this check and appear twice in
        // shareUsers.
        if (shareUsers.size() != request.getShareUserIds().size()) {
            return CommonResponse.failed("分享人不存在");
        }
        // The image map is converted to an Image entity, while the ticket goes on as the raw map.
        multipurposeApplicationService.copyTicket(Image.fromOQSMap(image), ticket, shareUsers);
        return CommonResponse.ok("分享成功");
    }

    public CommonResponse<UsedAmountResponse> editUsedAmount(UsedAmountRequest request) {
        Map<String, Object> ticket = entityService.findOne(EntityMeta.Ticket.code(), request.getTicketId());
        if (ValidatorUtil.isEmpty(ticket)) {
            return CommonResponse.failed("单证不存在");
        }
        Either<String, Tuple2<BigDecimal, BigDecimal>> result =
                multipurposeService.editUsedAmount(Ticket.fromOQSMap(ticket), new BigDecimal(request.getUsedAmount()));
        // A Left carries the service's error message, which becomes the failure message.
        if (result.isLeft()) {
            return CommonResponse.failed(result.getLeft());
        }
        UsedAmountResponse response = new UsedAmountResponse();
        // The Right tuple holds the used amount first and the balance amount second.
        response.setUsedAmount(result.get()._1());
        response.setBalanceAmount(result.get()._2());
        return CommonResponse.ok("修改成功", response);
    }
}
