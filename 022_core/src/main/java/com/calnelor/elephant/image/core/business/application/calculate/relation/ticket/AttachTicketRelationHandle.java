/*
 * Keeps ATTACH-type ticket relations in step when a ticket is created, updated or deleted. enable
 * checks the config flag and, for updates, whether the ticket code, invoice code or invoice number
 * changed. handle routes to create and delete, and an update runs delete on the old values and
 * then create on the new ones. Both paths resolve the group's main image, read the tickets on it
 * and on its attachment and sales images, and then add or remove TicketRelation rows sharing one
 * tag under a Redis lock keyed by that tag. Ids of tickets whose relations changed are collected
 * in the context's relationIds set.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationContext;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TicketRelType;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.TicketRelation;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttachTicketRelationHandle extends TicketRelationHandle {

    private static final Logger log = LoggerFactory.getLogger(AttachTicketRelationHandle.class);

    private final ImageService imageService;
    private final TicketService ticketService;
    /**
     * Used here to select, create and delete relation rows by tenant, type and tag.
     */
    private final TicketRelationService ticketRelationService;
    private final RedisUtils redisUtils;

    @Override
    public boolean enable(RelationContext context) {
        // The cast requires the context's config to be a TicketRelationConfig, and any other
        // RelationConfig subtype throws ClassCastException here. Comparing with
        // Boolean.TRUE.equals lets only a true flag enable the handler.
        final TicketRelationConfig config = (TicketRelationConfig) context.getConfig();
        if (!Boolean.TRUE.equals(config.isAttachHandle())) {
            return false;
        }

        // Switching on a null operator throws NullPointerException, so the context must carry an
        // operator.
        switch (context.getOperator()) {
            case CREATE:
            case DELETE:
                return true;

            case UPDATE:
                // Only these three fields trigger an update. Example: old and new maps that differ
                // only in some other field make diff return false, and relations are left as they
                // are.
                List<String> fields = Arrays.asList(EntityMeta.Ticket.TICKET_CODE.code(), EntityMeta.Ticket.INVOICE_CODE.code(), EntityMeta.Ticket.INVOICE_NO.code());
                return diff(context.getOldValue(), context.getNewValue(), fields);

            default:
                return false;
        }
    }

    @Override
    public void handle(RelationContext context) {
        // handle does not re-check enable, so calling it directly runs the change regardless of
        // the config flag.
        switch (context.getOperator()) {
            case CREATE:
                create(context);
                break;

            case DELETE:
                delete(context);
                break;

            // Delete must run before create. If create ran first on the same tag, it would find
            // this ticket's row still present and add nothing, and the delete would then remove
            // that row.
            case UPDATE:
                delete(context);
                create(context);
                break;
        }
    }

    /**
     * Reads the ticket from newValue and stops without writing when the group's main image can't
     * be resolved, when no attachment or sales images are linked, when the tickets found lack
     * either kind, or when this ticket already has a row under the tag.
     */
    private void create(RelationContext context) {
        //新建的票信息
        final Long ticketId = MapUtils.getLong(context.getNewValue(), EntityMeta.Ticket.ID.code());
        final Long imageId = MapUtils.getLong(context.getNewValue(), EntityMeta.Ticket.IMAGE_ID.code());
        // isCompare switches both the image and the ticket business codes to their Compare
        // counterparts, so compare records are read under separate codes.
        final String imageBoCode = context.isCompare() ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        // The list starts with the ticket's own image and is mutable because the group's other
        // image ids are added below.
        final List<Long> imageIds = new ArrayList<>();
        imageIds.add(imageId);

        final List<String> attachTicketCodes = Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.CompareTicketAttachment.code());
        final String ticketCode = MapUtils.getString(context.getNewValue(), EntityMeta.Ticket.TICKET_CODE.code());
        // This id names the group. The tag built from it is the ATTACH code, an underscore and
        // this id, so main image 42 gives the ATTACH code followed by _42. Every ticket in the
        // group, attachment or not, resolves to the same tag and lock.
        final Long ticketImageId;
        // An attachment's image points to the main ticket image through getTicketImageId, and that
        // image becomes the group key. A missing or non-positive id means the attachment is
        // unlinked, so nothing is created.
        if (attachTicketCodes.contains(ticketCode)) {
            //附件新建
            final Image attachImage = imageService.getImage(context.getTenantId(), imageId, imageBoCode);
            if (attachImage == null || attachImage.getTicketImageId() == null || attachImage.getTicketImageId() <= 0) {
                return;
            }

            imageIds.add(attachImage.getTicketImageId());
            ticketImageId = attachImage.getTicketImageId();
        } else {
            // For a non-attachment ticket, its own image is the key, and a group exists only if
            // that image has attachment or sales images.
            final List<Image> attachImages = imageService.selectTicketAttachmentAndSalesList(context.getTenantId(), imageIds, imageBoCode);
            if (CollectionUtils.isEmpty(attachImages)) {
                return;
            }

            //获取附件图像id
            imageIds.addAll(attachImages.stream().map(Image::getId).collect(Collectors.toList()));
            ticketImageId = imageId;
        }

        //获取锁，防止关联关系不一致
        final String attachTag = String.format("%s_%s", TicketRelType.ATTACH.getCode(), ticketImageId);
        // The lock is keyed by the group tag so that creates and deletes on one group run one at a
        // time. When it is not acquired, the create is skipped and logged.
        final boolean getLock = redisUtils.tryGetDistributedLock(attachTag, attachTag, 60000, 5, 5000);
        if (!getLock) {
            log.error("create attach ticket relation lock not obtained, attachTag: {}", attachTag);
            return;
        }

        try {
            // The tickets read next cover the ticket's own image and every image gathered above.
            // The two checks after that return early unless both an attachment-coded ticket and a
            // non-attachment ticket are among them.
            final String boCode = context.isCompare() ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();

            //获取相关的票数据
            final List<Map<String, Object>> attachTickets = ticketService.selectTicketByImageIds(context.getTenantId(), imageIds, boCode);
            //必须有附件
            if (attachTickets.stream().noneMatch(ticket -> Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.CompareTicketAttachment.code()).contains(MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                return;
            }
            //必须有销方
            if (attachTickets.stream().noneMatch(ticket -> !Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.CompareTicketAttachment.code()).contains(MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                return;
            }

            // If no other ticket in the group shares this ticket's code, every other ticket's id
            // is reported as changed; otherwise only this ticket's id is. Example: a new
            // attachment joining one seller ticket reports the seller's id, while a second
            // attachment reports only its own id.
            final List<Long> relationIds = new ArrayList<>();
            if (attachTickets.stream().noneMatch(ticket -> !Objects.equals(ticketId, MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code()))
                    && Objects.equals(ticketCode, MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                //附件需要关联其他票
                relationIds.addAll(attachTickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).filter(id -> !Objects.equals(id, ticketId)).collect(Collectors.toList()));
                context.getRelationIds().addAll(relationIds);
            } else {
                //其他票需要关联附件
                context.getRelationIds().add(ticketId);
            }

            //生成关联关系
            final List<TicketRelation> createRelations = new ArrayList<>();
            //已存在的关联关系
            final List<TicketRelation> ticketRelations = ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.ATTACH, attachTag);
            // With no rows under the tag, one row is built for every ticket found, including this
            // one, and each id is added to the context.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                //已有票号没有关联关系，全部生成
                createRelations.addAll(attachTickets.stream().map(ticket -> {
                    final Long relationId = MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code());
                    context.getRelationIds().add(relationId);

                    final TicketRelation ticketRelation = new TicketRelation();
                    ticketRelation.setRelationId(relationId);
                    ticketRelation.setRelTag(attachTag);
                    ticketRelation.setRelType(TicketRelType.ATTACH.getCode());
                    return ticketRelation;
                }).collect(Collectors.toList()));
            } else if (ticketRelations.stream().noneMatch(ticketRelation -> Objects.equals(ticketRelation.getRelationId(), ticketId))) {
                //已有票号存在关联关系不包含此票，根据第一条数据的关联关系标签生成新的关联关系
                final TicketRelation ticketRelation = ticketRelations.get(0);
                ticketRelation.setId(null);
                ticketRelation.setRelationId(ticketId);
                ticketRelation.setCreateTime(null);
                ticketRelation.setCreateUserId(null);
                ticketRelation.setCreateUserName(null);
                createRelations.add(ticketRelation);
            }

            if (CollectionUtils.isNotEmpty(createRelations)) {
                ticketRelationService.createRelations(createRelations);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so handle returns normally.
            log.error("create attach ticket relation error", e);
        } finally {
            if (getLock) {
                // Releasing in finally frees the group lock after every early return inside the
                // try as well as after an exception.
                redisUtils.releaseDistributedLock(attachTag, attachTag);
            }
        }
    }

    /**
     * Reads the ticket from oldValue and resolves the group key as create does. A non-attachment
     * ticket's image is taken as the key without a prior check for attachments, because the lookup
     * below does that check.
     */
    private void delete(RelationContext context) {
        //删除的票信息
        final Long ticketId = MapUtils.getLong(context.getOldValue(), EntityMeta.Ticket.ID.code());
        final Long imageId = MapUtils.getLong(context.getOldValue(), EntityMeta.Ticket.IMAGE_ID.code());
        final String imageBoCode = context.isCompare() ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();

        final List<String> attachTicketCodes = Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.CompareTicketAttachment.code());
        final String ticketCode = MapUtils.getString(context.getOldValue(), EntityMeta.Ticket.TICKET_CODE.code());
        final Long ticketImageId;
        if (attachTicketCodes.contains(ticketCode)) {
            //附件删除
            final Image attachImage = imageService.getImage(context.getTenantId(), imageId, imageBoCode);
            if (attachImage == null || attachImage.getTicketImageId() == null || attachImage.getTicketImageId() <= 0) {
                return;
            }

            ticketImageId = attachImage.getTicketImageId();
        } else {
            ticketImageId = imageId;
        }

        // Attachment and sales images are looked up from the main image, so an attachment's
        // siblings are found too. When none are linked, the method returns before locking and
        // leaves any rows under the tag in place.
        final List<Image> attachImages = imageService.selectTicketAttachmentAndSalesList(context.getTenantId(), Arrays.asList(ticketImageId), imageBoCode);
        if (CollectionUtils.isEmpty(attachImages)) {
            return;
        }

        //获取附件图像id
        final List<Long> imageIds = attachImages.stream().map(Image::getId).collect(Collectors.toList());
        // The main image is appended so that its own tickets are read along with the attachments'
        // tickets.
        imageIds.add(ticketImageId);

        //获取锁，防止关联关系不一致
        final String attachTag = String.format("%s_%s", TicketRelType.ATTACH.getCode(), ticketImageId);
        // This is the same per-group lock as create; when it is not acquired, the delete is skipped and logged.
        final boolean getLock = redisUtils.tryGetDistributedLock(attachTag, attachTag, 60000, 5, 5000);
        if (!getLock) {
            log.error("delete attach ticket relation lock not obtained, attachTag: {}", attachTag);
            return;
        }
        try {
            //已存在的关联关系
            final List<TicketRelation> ticketRelations = ticketRelationService.selectRelations(context.getTenantId(), TicketRelType.ATTACH, attachTag);
            // No rows under the tag means there is nothing to remove.
            if (CollectionUtils.isEmpty(ticketRelations)) {
                return;
            }

            final String boCode = context.isCompare() ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
            final List<Map<String, Object>> attachTickets = ticketService.selectTicketByImageIds(context.getTenantId(), imageIds, boCode);
            //不包含附件，将所有关联关系删除
            if (attachTickets.stream().noneMatch(ticket -> Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.CompareTicketAttachment.code()).contains(MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                // Once the group no longer holds both kinds of ticket, every row under the tag is
                // removed, not just this ticket's row.
                ticketRelationService.deleteRelations(ticketRelations);
                return;
            }
            //不包含销方，将所有关联关系删除
            if (attachTickets.stream().noneMatch(ticket -> !Arrays.asList(EntityMeta.TicketAttachment.code(), EntityMeta.CompareTicketAttachment.code()).contains(MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                ticketRelationService.deleteRelations(ticketRelations);
                return;
            }

            final List<Long> relationIds = new ArrayList<>();
            final List<Long> existRelationIds = ticketRelations.stream().map(TicketRelation::getRelationId).collect(Collectors.toList());
            // Only tickets that already have a row take part in this check. If none of them except
            // this one carries this ticket's code, relationIds receives every other ticket id in
            // the group. This reports those tickets in the context and, below, causes all of the
            // tag's rows to be deleted.
            if (attachTickets.stream().filter(ticket -> existRelationIds.contains(MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())))
                    .noneMatch(ticket -> !Objects.equals(ticketId, MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code()))
                            && Objects.equals(ticketCode, MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code())))) {
                //变成销方关联，需要同步其他票
                relationIds.addAll(attachTickets.stream().map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code())).filter(id -> !Objects.equals(id, ticketId)).collect(Collectors.toList()));//多余关联，需要删除
                context.getRelationIds().addAll(relationIds);
            }

            //删除关联关系
            final List<TicketRelation> deleteTicketRelations = new ArrayList<>();
            // An empty list removes only this ticket's own rows. Example: there are rows for ids
            // 1, 2 and 3, and ticket 3 is deleted while ticket 1 has the same code. relationIds
            // stays empty, so only the row for 3 goes. If no other related ticket had that code,
            // all three rows would be deleted.
            if (CollectionUtils.size(relationIds) == 0) {
                deleteTicketRelations.addAll(ticketRelations.stream().filter(dto -> Objects.equals(dto.getRelationId(), ticketId)).collect(Collectors.toList()));
            } else {
                deleteTicketRelations.addAll(ticketRelations);
            }

            if (CollectionUtils.isNotEmpty(deleteTicketRelations)) {
                ticketRelationService.deleteRelations(deleteTicketRelations);
            }
        } catch (Exception e) {
            // As in create, errors are logged and not rethrown, and the finally block releases the
            // lock.
            log.error("delete attach ticket relation error", e);
        } finally {
            if (getLock) {
                redisUtils.releaseDistributedLock(attachTag, attachTag);
            }
        }
    }

    /**
     * Spring injects all four collaborators through this single constructor.
     */
    public AttachTicketRelationHandle(ImageService imageService, TicketService ticketService,
                                      TicketRelationService ticketRelationService, RedisUtils redisUtils) {
        this.imageService = imageService;
        this.ticketService = ticketService;
        this.ticketRelationService = ticketRelationService;
        this.redisUtils = redisUtils;
    }
}
