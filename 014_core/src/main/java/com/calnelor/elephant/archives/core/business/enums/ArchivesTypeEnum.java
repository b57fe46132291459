/*
 * Maps each numeric archive type code to an EntityEnum, a Chinese label and a coarser ArchivesType
 * group, and turns codes or entities into id path strings for borrow, index and expand relations.
 * Lookups scan values() in declaration order and take the first match. Path methods resolve a
 * constant first, then switch on the constant or on its group, so the eight TICKET_* subtypes act
 * like TICKET only where the group decides.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.entity.OriginalTicket;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 对象档案类型枚举
 */
public enum ArchivesTypeEnum implements IEnumValue<Integer> {
    //分册
    VOLUME(0, EntityEnum.VOLUME, "分册", ArchivesType._0),
    //凭证
    VOUCHER(1, EntityEnum.ACCOUNT_VOUCHER, "凭证", ArchivesType._1),
    //单据
    BILL(2, EntityEnum.ORIGINAL_BILL, "单据", ArchivesType._2),
    //单证
    TICKET(3, EntityEnum.ORIGINAL_TICKET, "单证", ArchivesType._3),
    //附件
    ATTACHMENT(4, EntityEnum.ATTACHEMENT, "附件", ArchivesType._4),
    //增值税发票
    TICKET_INVOICE(5, EntityEnum.INVOICE, "增值税发票", ArchivesType._3),
    //火车票
    TICKET_TRAIN(6, EntityEnum.TRAIN, "火车票", ArchivesType._3),
    //飞机票
    TICKET_PLANE(7, EntityEnum.PLANE, "飞机票", ArchivesType._3),
    //定额发票
    TICKET_QUOTA(8, EntityEnum.QUOTA, "定额发票", ArchivesType._3),
    //出租车发票
    TICKET_TAXI(9, EntityEnum.TAXI, "出租车发票", ArchivesType._3),
    //过路费发票
    TICKET_TOLL(10, EntityEnum.TOLL, "过路费发票", ArchivesType._3),
    //通用机打发票
    TICKET_MACHINE(11, EntityEnum.MACHINE, "通用机打发票", ArchivesType._3),
    //公共汽车发票
    TICKET_BUS(12, EntityEnum.BUS, "公共汽车发票", ArchivesType._3),
    //非凭证类档案(分册)
    UN_VOUCHER(13, EntityEnum.UN_VOUCHER_VOLUME, "非凭证类档案(分册)", ArchivesType._13),
    ;
    /**
     * Numeric code, distinct for each constant (0 to 13).
     */
    private final Integer value;

    private final EntityEnum entityEnum;

    private final String name;

    /**
     * Group shared by several constants; for example, TICKET (3) and TICKET_PLANE (7) are both in
     * _3.
     */
    private final ArchivesType archivesType;

    /**
     * Returns null for an unknown or null code and for the TICKET_* subtypes, because the switch
     * is on the constant and not its group. VOLUME (0) and UN_VOUCHER (13) both give
     * 'volumeBorrowResource.id'.
     */
    public static String fromRelationWithBorrowResource(Integer value) {
        Optional<ArchivesTypeEnum> typeEnumOptional = fromValue(value);
        if (!typeEnumOptional.isPresent()) {
            return null;
        }
        switch (typeEnumOptional.get()) {
            case VOLUME:
            case UN_VOUCHER:
                return EntityConstant.VOLUME + "BorrowResource.id";
            case VOUCHER:
                return EntityConstant.ACCOUNT_VOUCHER + "BorrowResource.id";
            case BILL:
                return EntityConstant.ORIGINAL_BILL + "BorrowResource.id";
            case TICKET:
                return EntityConstant.ORIGINAL_TICKET + "BorrowResource.id";
            case ATTACHMENT:
                return "attachmentBorrowResource.id";
            default:
                return null;
        }
    }

    /**
     * Throws BusinessException for an unknown or null code. Groups _3 and _4 return a one-element
     * list at once, _2 reaches the same kind of result by assignment, and other groups keep the
     * initial empty list. Code 7 (TICKET_PLANE) is in _3 and gives ['ticketResource.id'].
     */
    public static List<String> fromRelationWithIndexEntityType(Integer entityType) {
        ArchivesTypeEnum archivesTypeEnum = ArchivesTypeEnum.fromValueAbsolute(entityType);
        List<String> result = Lists.newArrayList();
        switch (archivesTypeEnum.archivesType) {
            case _2:
                result = Lists.newArrayList(EntityConstant.TYPE_BILL + "Resource.id");
                break;
            case _3:
                return Lists.newArrayList(EntityConstant.TYPE_TICKE + "Resource.id");
            case _4:
                return Lists.newArrayList(EntityConstant.ATTACHMENT + "Resource.id");
            default:
                break;
        }
        return result;
    }

    /**
     * Throws BusinessException if no constant carries the entity. Group _1 uses BASE_VOUCHER, so
     * VOUCHER gives 'baseVoucherOtoExpand.id'. EntityEnum.TAXI resolves to TICKET_TAXI in _3 and
     * gives 'originalTicketOtoExpand.id'. Groups _0 and _13 give null.
     */
    public static String fromArchiveObjectExpandWithEntityEnum(EntityEnum entityEnum) {
        ArchivesTypeEnum archivesTypeEnum = ArchivesTypeEnum.fromEntityType(entityEnum);
        switch (archivesTypeEnum.archivesType) {
            case _1:
                return EntityConstant.BASE_VOUCHER + "OtoExpand.id";
            case _2:
                return EntityConstant.ORIGINAL_BILL + "OtoExpand.id";
            case _3:
                return EntityConstant.ORIGINAL_TICKET + "OtoExpand.id";
            case _4:
                return EntityConstant.ATTACHMENT + "OtoExpand.id";
            default:
                return null;
        }
    }

    /**
     * Matches by identity in declaration order: _3 yields TICKET plus the eight TICKET_*
     * constants, and a group no constant uses yields an empty list.
     */
    public static List<ArchivesTypeEnum> fromArchivesType(final ArchivesType archivesType) {
        return Arrays.stream(values()).filter(t -> t.getArchivesType() == archivesType).collect(Collectors.toList());
    }

    public static Optional<ArchivesTypeEnum> fromValue(final Integer value) {
        return Arrays.stream(values()).filter(t -> t.getValue().equals(value)).findFirst();
    }

    public static ArchivesTypeEnum fromValueAbsolute(final Integer value) {
        return Arrays.stream(values()).filter(t -> t.getValue().equals(value)).findFirst().orElseThrow(() -> new BusinessException("ArchivesTypeEnum没有配置value：" + value));
    }

    /**
     * Parses inside the filter, so a null or non-numeric string throws NumberFormatException, not
     * BusinessException.
     */
    public static ArchivesTypeEnum fromValueAbsolute(final String value) {
        return Arrays.stream(values()).filter(t -> t.getValue().equals(Integer.valueOf(value))).findFirst().orElseThrow(() -> new BusinessException("ArchivesTypeEnum没有配置value：" + value));
    }

    /**
     * No two constants share an EntityEnum, so at most one can match.
     */
    public static ArchivesTypeEnum fromEntityType(final EntityEnum entityEnum) {
        return Arrays.stream(values()).filter(t -> t.getEntityEnum() == entityEnum).findFirst().orElseThrow(() -> new BusinessException("ArchivesTypeEnum没有配置" + entityEnum));
    }

    /**
     * Matches when the runtime class's simple name contains the entity value, ignoring case.
     * Earlier constants win, so a name containing 'volume' resolves to VOLUME. A null ticket
     * throws NullPointerException.
     */
    public static Optional<ArchivesTypeEnum> fromTicketClass(final OriginalTicket originalTicket) {
        return Arrays.stream(values()).filter(t -> StringUtils.containsIgnoreCase(originalTicket.getClass().getSimpleName(), t.getEntityEnum().getValue())).findFirst();
    }

    ArchivesTypeEnum(Integer value, EntityEnum entityEnum, String name, ArchivesType archivesType) {
        this.value = value;
        this.entityEnum = entityEnum;
        this.name = name;
        this.archivesType = archivesType;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public EntityEnum getEntityEnum() {
        return entityEnum;
    }

    public String getName() {
        return name;
    }

    public ArchivesType getArchivesType() {
        return archivesType;
    }
}
