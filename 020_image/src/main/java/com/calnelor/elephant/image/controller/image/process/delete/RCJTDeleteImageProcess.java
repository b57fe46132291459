/*
 * Filters a delete-image request for one tenant before deletion proceeds. It loads the tickets
 * linked to the selected image ids and removes the image of every submitted ticket from the list
 * that request.getIds() returns. It collects the image and ticket ids of tickets whose commit
 * status is set and differs from the _0 code. It then returns a summary message built from the
 * counts.
 */
package com.calnelor.elephant.image.controller.image.process.delete;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.bean.AsyncHandleTicketBean;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * RCJT租户的删除影像过滤逻辑：已锁定（发票状态=已提交）的发票不可删除，从待删除列表中移除；
 *                          存在已锁定的发票时提醒“xx条发票已锁定不可删除”
 */
@Dispatch(tenantCode = "RCJT")
@Service
public class RCJTDeleteImageProcess extends DefaultDeleteImageProcess {

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Override
    protected String filter(BillSelectAllRequest request) {
        // The selected count is read before any ids are removed, so it reflects the user's
        // original selection.
        StringBuffer message = new StringBuffer("共勾选").append(request.getIds().size()).append("条");
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        //1.先找到已锁定的票据
        Integer[] lockCount = {0};
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(authorizedUser.getTenantId(), request.getIds());

        List<Long> deleteImageIds = Lists.newArrayList();
        List<Long> deleteTicketIds = Lists.newArrayList();
        if(ValidatorUtil.isNotEmpty(ticketEntityList)){
            // lockCount is a one-element array so that the lambda can increment it.
            ticketEntityList.stream().forEach(item -> {
                // The return below skips the commit-status check, so a locked ticket never reaches
                // the delete lists.
                if(ValidatorUtil.isNotEmpty(item.getTicketStatus()) && ExtStatusEnum.BEEN_SUBMITTED.getCode().equals(item.getTicketStatus())){
                    lockCount[0]++;
                    // If two tickets share an image id, each one adds to the count, but each
                    // removal takes out only one occurrence.
                    request.getIds().remove(item.getImageId());
                    return;
                }
                //2.收集提交状态非未提交的发票
                if(!ValidatorUtil.isEmpty(item.getCommitStatus()) && !CommitStatus._0.getCode().equals(item.getCommitStatus().toString())){
                    deleteImageIds.add(item.getImageId());
                    deleteTicketIds.add(item.getId());
                    return;
                }
            });
        }
        //3、组装异步删除参数
        if(ValidatorUtil.isNotEmpty(deleteImageIds)) {
            // Both id lists are index-aligned: entry i in each comes from the same ticket.
            AsyncHandleTicketBean asyncHandleTicketBean = new AsyncHandleTicketBean();
            asyncHandleTicketBean.setTenantId(authorizedUser.getTenantId());
            asyncHandleTicketBean.setImageIds(deleteImageIds);
            asyncHandleTicketBean.setTicketIds(deleteTicketIds);
            asyncHandleTicketBean.setTicketStatus(ExtStatusEnum.DELETE_SUCCESS.getCode());
        }

        // With nothing locked, the short text is returned without the selected-count prefix.
        if(lockCount[0] == 0) {
            return "删除成功";
        }else {
            // With 5 selected and 2 locked, the message reads 共勾选5条，其中3条删除成功，2条发票已锁定不可删除.
            message.append("，其中").append(request.getIds().size()).append("条删除成功");
            if(lockCount[0] > 0){
                message.append("，").append(lockCount[0]).append("条发票已锁定不可删除");
            }
        }
        return message.toString();
    }

}
