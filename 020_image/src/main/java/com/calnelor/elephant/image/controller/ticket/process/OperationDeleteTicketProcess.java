/*
 * Deletes the current tenant's tickets by turning the requested ticket ids into their image ids,
 * then deleting the images and tickets tied to them and logging each deleted ticket. check rejects
 * an empty id list. process reads the logged-in user, loads the tickets and passes tenant, image
 * ids and username to excuateDelete. excuateDelete reloads the tickets by image id, runs the bulk
 * delete and writes logs only when the delete reports success.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.operationlog.OperationLogService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.imagesaas.dict.OperationEntity;
import com.calnelor.imagesaas.dict.OperationType;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除单证
 */
@Service
public class OperationDeleteTicketProcess extends AbstractProcess<DeleteTicketListRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private TicketFacade ticketFacade;
    @Autowired
    private ImageService imageService;
    @Autowired
    private OperationLogService operationLogService;

    @Override
    protected void check(DeleteTicketListRequest request) throws ValidationException {
        super.check(request);
        // An empty ticketIds list fails validation here with a ValidationException.
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID集合【ticketIds】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(DeleteTicketListRequest request) throws RuntimeException {
        // The tenant id of this user is passed to every lookup and delete below.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        List<Ticket> entities = ticketFacade.selectTicketListByIds(authorizedUser.getTenantId(), request.getTicketIds());
        if (ValidatorUtil.isEmpty(entities)) {
            return CommonResponse.failed("未查询到数据");
        }
        // Each ticket gives one image id, so several tickets on the same image produce duplicate
        // ids in this list.
        List<Long> imageIds = entities.stream().map(r -> r.getImageId()).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(imageIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        }

        return excuateDelete(authorizedUser.getTenantId(), imageIds, authorizedUser.getUsername());
    }

    private CommonResponse excuateDelete(Long tenantId, List<Long> imageIds, String userName) {
        // Tickets are reloaded by image id, so the log covers every ticket on those images and not
        // only the requested ids: one requested ticket on an image holding three tickets yields
        // three log entries.
        List<Ticket> deleteList = ticketFacade.selectBaseTicketByImageIds(tenantId, imageIds, EntityMeta.Ticket.code());
        if (ValidatorUtil.isEmpty(deleteList)) {
            return CommonResponse.failed("没有找到可操作的数据");
        }
        // The delete works on image ids, removing the images together with their tickets.
        boolean result = billImageTicketService.deleteImageAndTicketByImageIds(tenantId, imageIds);
        // Logs are written only after a successful delete, one entry per ticket in deleteList.
        if (result) {
            //删除数据后，记录操作日志
            deleteList.forEach(r ->
                operationLogService.insertOperationLog(OperationEntity.TICKET.getCode(), StringHelp.safeToString(r.getId()),
                        OperationType.DELETE_TICKET.getCode(), userName, ""));
            return CommonResponse.ok("删除成功", Boolean.TRUE);
        } else {
            // A false result returns a failure and writes no logs.
            return CommonResponse.failed("无记录删除");
        }
    }


}
