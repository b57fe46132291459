/*
 * Runs a send step, and if it fails with a business or Feign error, deletes the virtual tickets
 * stored for the image id and ticket code. A business failure is then rethrown wrapped in
 * ElephantException. A Feign failure is swallowed and the method returns null. Any other exception
 * passes through with no cleanup.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service.impl;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketVirtualService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageFile;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import feign.FeignException;

import io.vavr.Function2;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TicketVirtualServiceImpl implements TicketVirtualService {

    private static final Logger log = LoggerFactory.getLogger(TicketVirtualServiceImpl.class);

    private final TicketService ticketService;

    @Override
    public TaskQueueEntity sendFailDeleteVirtual(Function2<ImageFile, TaskTypeEnum, TaskQueueEntity> sendFunc,
                                                 Long imageId,
                                                 String ticketCode,
                                                 ImageFile imageFile,
                                                 TaskTypeEnum taskType) {
        TaskQueueEntity queueEntity = null;
        try {
            // The result stays null unless the send succeeds, which is why a swallowed Feign
            // failure returns null.
            queueEntity = sendFunc.apply(imageFile, taskType);
        } catch (BusinessException | FeignException fe) {
            // Cleanup is skipped when no image id was given, but the business-error rethrow still
            // happens.
            if(null != imageId){
                deleteVirtualTicket(imageId,ticketCode);
            }
            if (fe instanceof BusinessException) {
                throw new ElephantException(fe);
            }
        }
        return queueEntity;
    }

    @Override
    public void deleteVirtualTicket(Long imageId, String ticketCode) {
        try {
            // Each matching base ticket is deleted one at a time by id. CollectionUtils.size
            // counts a null list as 0 in the log line.
            List<TicketEntity> virtualList = ticketService.selectBaseTicket(imageId, ticketCode);
            if (ValidatorUtil.isNotEmpty(virtualList)) {
                virtualList.forEach(r -> ticketService.deleteBaseTicketByID(r.getId()));
            }
            log.info("删除虚拟凭证 imageId[{}] ticketCode[{}] virtualCount[{}]", imageId, ticketCode, CollectionUtils.size(virtualList));
        } catch (Exception e) {
            log.error("删除虚拟凭证异常 imageId[{}] ticketCode[{}]",imageId, ticketCode, e);
        }
    }

    public TicketVirtualServiceImpl(TicketService ticketService) {
        this.ticketService = ticketService;
    }

}
