/*
 * Attaches the field-copy sets defined in BeanFieldTools to seven ticket entity kinds, looked up
 * from an EntityEnum. EntityEnum.INVOICE and every other entity kind have no entry, so
 * fromEntityEnum returns empty for them.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.calnelor.elephant.archives.core.business.util.BeanFieldCopy;
import com.calnelor.elephant.archives.core.business.util.BeanFieldTools;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

/**
 * 各实体与父类实体 特殊字段 对应的转换关系
 */

public enum EntityFieldCopyEnum {
    TICKET_TRAIN(EntityEnum.TRAIN, "火车票", BeanFieldTools.TICKET_TRAIN_FIELDS_MAIN),

    TICKET_PLANE(EntityEnum.PLANE, "飞机票", BeanFieldTools.TICKET_PLANE_FIELDS_MAIN),

    TICKET_QUOTA(EntityEnum.QUOTA, "定额发票", BeanFieldTools.TICKET_QUOTA_FIELDS_MAIN),

    TICKET_TAXI(EntityEnum.TAXI, "出租车发票", BeanFieldTools.TICKET_TAXI_FIELDS_MAIN),

    TICKET_TOLL(EntityEnum.TOLL, "过路费发票", BeanFieldTools.TICKET_TOLL_FIELDS_MAIN),

    TICKET_MACHINE(EntityEnum.MACHINE, "通用机打发票", BeanFieldTools.TICKET_MACHINE_FIELDS_MAIN),

    TICKET_BUS(EntityEnum.BUS, "公共汽车发票", BeanFieldTools.TICKET_BUS_FIELDS_MAIN),
    ;

    private final EntityEnum entityEnum;

    private final String name;

    /**
     * Set taken from BeanFieldTools; getFieldTools hands out this same reference, not a copy.
     */
    private final Set<BeanFieldCopy> fieldTools;

    EntityFieldCopyEnum(EntityEnum entityEnum, String name, Set<BeanFieldCopy> fieldTools) {
        this.entityEnum = entityEnum;
        this.name = name;
        this.fieldTools = fieldTools;
    }

    /**
     * Matches by identity, and each EntityEnum appears once here, so the first match is the only
     * one. For example, EntityEnum.TAXI gives TICKET_TAXI and EntityEnum.INVOICE gives empty.
     */
    public static Optional<EntityFieldCopyEnum> fromEntityEnum(final EntityEnum entityEnum) {
        return Arrays.stream(values()).filter(t -> t.entityEnum == entityEnum).findFirst();
    }

    public EntityEnum getEntityEnum() {
        return entityEnum;
    }

    public String getName() {
        return name;
    }

    public Set<BeanFieldCopy> getFieldTools() {
        return fieldTools;
    }
}
