/*
 * Copies an image and its ticket once for each share user. On each pass the same Image object and
 * ticket map are reset and stamped with that user's identity and tenant, then saved as new
 * records. The image is saved first, and its new id is written into the ticket; the ticket is
 * saved next, and its new id is written into each invoice detail copied from the source ticket.
 * Both inputs are changed in place, so afterwards they hold the last user's values.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service.impl;

import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.image.core.business.domain.repository.ImageRepository;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CommitStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MultipurposeApplicationService {
    private static final Logger log = LoggerFactory.getLogger(MultipurposeApplicationService.class);

    private final ImageRepository imageRepository;

    private final TicketService ticketService;

    private final TicketDetailService ticketDetailService;

    public void copyTicket(Image image, Map<String, Object> ticket, List<UserDto> shareUsers) {
        // Read once before the loop: each pass removes the id from the ticket map below.
        Long oldTicketId = Long.valueOf(ticket.get(EntityMeta.Ticket.ID.code()).toString());
        shareUsers.forEach(user -> {
            // Clearing the id and the bill and ticket links on each pass keeps the source's or the
            // previous user's identifiers out of this user's insert.
            image.setId(null);
            image.setBillCode("");
            image.setBillImageId(0L);
            image.setTicketImageId(0L);
            image.setRequireOcrFlag(YesNo._0.getCode());
            // 设置操作者信息
            image.setUpdateUserId(user.getId());
            image.setCreateTime(LocalDateTime.now());
            image.setCreateUserCode(user.getUserCode());
            image.setCreateUserId(user.getId());
            image.setCreateUserName(user.getUsername());
            image.setTenantId(user.getTenantId());
            image.setTenantCode(user.getTenantCode());
            // The copy is stored under the sharing user's tenant code, and the returned id becomes
            // the image reference of this user's ticket.
            long newImageId = imageRepository.insert(user.getTenantCode(), image);

            ticket.put(EntityMeta.Ticket.IMAGE_ID.code(), newImageId);
            ticket.put("imageOTMTicket.id", newImageId);
            // The copy starts unused, with no bill code, unhooked and uncommitted, and the sharing
            // user is recorded as scanner.
            ticket.put(EntityMeta.Ticket.USED_AMOUNT.code(), 0);
            ticket.put(EntityMeta.Ticket.BILL_CODE.code(), "");
            ticket.put(EntityMeta.Ticket.IS_HOOKED.code(), YesNo._0.getCode());
            ticket.put(EntityMeta.Ticket.COMMIT_STATUS.code(), CommitStatus._0.getCode());
            ticket.put(EntityMeta.Ticket.SCAN_USER_ID.code(), user.getId());
            ticket.put(EntityMeta.Ticket.SCAN_USER_NAME.code(), user.getUsername());

            //删除字段
            ticket.remove("ticketOTMTicket.id");
            ticket.remove(EntityMeta.Ticket.ID.code());

            // The insert is keyed by the ticket code held in the map, and the returned id is what
            // the copied details are attached to.
            Long newTicketId = ticketService.insertInheritTicketByCode(ticket.get(EntityMeta.Ticket.TICKET_CODE.code()).toString(), ticket);

            IEntityClass entityClass = ticketDetailService.entityDetailClass(EntityMeta.TicketInvoiceDetail.code());
            // The query uses the source ticket's id on every pass, so each user's copy gets the
            // source's details rather than those of an earlier copy.
            List<Map<String, Object>> ticketDetails = ticketDetailService.selectTicketDetail(entityClass, oldTicketId);
            ticketDetails.forEach(detail->{
                // Each detail's id is removed and its ticket id replaced before insert, so the row
                // is added under the new ticket. For two share users and three source details, six
                // detail inserts happen.
                detail.remove(EntityMeta.TicketInvoiceDetail.ID.code());
                detail.put(EntityMeta.TicketInvoiceDetail.TICKET_ID.code(), newTicketId);
                ticketDetailService.insertTicketDetail(entityClass, detail);
            });

        });
    }

    public MultipurposeApplicationService(ImageRepository imageRepository, TicketService ticketService,
                                          TicketDetailService ticketDetailService) {
        this.imageRepository = imageRepository;
        this.ticketService = ticketService;
        this.ticketDetailService = ticketDetailService;
    }
}
