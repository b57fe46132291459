/*
 * Returns the ticket list for bills or for an image, on behalf of the signed-in user. check
 * validates the request according to its type. process copies the request into a
 * GetTicketListRequestBean and hands it, with the user's tenant id, id and username, to
 * BillDataService.getTicketList. The pair that call returns becomes the response message and data.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillDataService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillTicketBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.GetTicketListRequestBean;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetTicketListProcess extends AbstractProcess<GetTicketListRequest, List<BillTicketBean>> {
    @Autowired
    private TicketService ticketService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private BillDataService billDataService;

    @Override
    protected void check(GetTicketListRequest request) throws ValidationException {
        // The type selects which key is required: empty or the YES code needs bill codes,
        // Constants.NUMBER_TWO needs an image id, and any other value needs neither.
        if (ValidatorUtil.isEmpty(request.getType())) {
            checkEmpty(request.getBillCodes(), "业务单号不能为空!");
        } else if (YesOrNoEnum.YES.getCode().equals(request.getType())) {
            checkEmpty(request.getBillCodes(), "业务单号不能为空!");
        } else if (Constants.NUMBER_TWO.equals(request.getType())) {
            checkEmpty(request.getImageId(), "影像ID不能为空!");
        }
        // pageCode is required whatever the type.
        checkEmpty(request.getPageCode(), "pageCode不能为空!");
    }

    @Override
    protected CommonResponse<List<BillTicketBean>> process(GetTicketListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Without a logged-in user the request is rejected with a ValidationException rather than
        // a failed response.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        GetTicketListRequestBean requestBean = new GetTicketListRequestBean();
        // Copies matching properties from the client request into the bean the service layer
        // takes.
        BeanUtils.copyProperties(request, requestBean);
        Tuple2<String, List<BillTicketBean>> tuple2 = billDataService.getTicketList(requestBean, authorizedUser.getTenantId(), authorizedUser.getId(), authorizedUser.getUsername());
        // The service decides the message: the pair's first element becomes the response message
        // and the second becomes the ticket list.
        return CommonResponse.ok(tuple2._1, tuple2._2);
    }
}
