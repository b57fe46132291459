package com.calnelor.elephant.image.controller.compare.ticket.process.deleteperson;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.openapi.OpenapiImageUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(tenantCode = "seazen")
@Service
public class SEAZENCompareDeletePersonTicketListProcess extends DefaultCompareDeletePersonTicketListProcess {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private OpenapiImageUtils openapiImageUtils;

    /**
     * 入参检查
     *
     * @param request 入参
     * @throws ValidationException 入参验证异常
     */
    @Override
    protected void check(DeleteTicketListRequest request) throws ValidationException {
        // The base class's rules run before these, so its exceptions take precedence.
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID集合【ticketIds】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    /**
     * 处理请求
     *
     * @param request 入参
     * @return 是否成功
     */
    @Override
    protected CommonResponse<Boolean> process(final DeleteTicketListRequest request) throws RuntimeException {
        // Every service call below is scoped by this user's tenant id.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        boolean result = false;
        // The result map must not be null. A missing "imageIds" or "ticketIds" key yields null,
        // and CollectionUtils.isEmpty treats null as empty.
        Map<String,List<Long>> resultMap = billImageTicketService.deleteTicketData(authorizedUser.getTenantId(), request.getTicketIds(), request.getTicketCode());
        List<Long> imageIds = resultMap.get("imageIds");
        List<Long> ticketIds = resultMap.get("ticketIds");
        // When no ticket ids come back, the method fails without calling any image service.
        if (CollectionUtils.isEmpty(ticketIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        } else {
            if (!CollectionUtils.isEmpty(imageIds)) {
                List<Long> attachmentAndSalesImageId = imageService.selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(), imageIds)
                        .stream().map(BaseEntity::getId).collect(Collectors.toList());
                // This grows the service's own list in place, so that list must support addAll.
                // The same image id may appear twice.
                imageIds.addAll(attachmentAndSalesImageId);
            }
            // If the image list is still empty, result stays false and the response becomes the
            // "no records" failure at the end.
            if (!CollectionUtils.isEmpty(imageIds)) {
                result = (billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), imageIds));
            }
        }

        if (result) {
            String message = "删除成功";
            // For example, 6 requested ids and 6 handled keep the plain success text, while 6 and
            // 5 produce the formatted partial message.
            if (request.getTicketIds().size() != ticketIds.size()) {
                message = String.format("%d条记录成功删除%d条", request.getTicketIds().size(), ticketIds.size());
            }
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed("无记录删除");
    }


}
