/*
 * Links each archives type to the key that names its parent id, and finds the entry for a given
 * type.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephantarchives.dict.ArchivesType;

import java.util.Arrays;

public enum ParentIDKeyEnum implements IEnumValue<String> {


    VOLUME("volume_id", ArchivesType._0),
    VOUCHER("voucher_id", ArchivesType._1),
    BILL("bill_id", ArchivesType._2),
    TICKET("ticket_id", ArchivesType._3),
    ATTACHMENT("attachment_id", ArchivesType._4),
    /**
     * Shares voucher_id with VOUCHER but has its own archives type, so the key is not unique and
     * only the archives type identifies an entry.
     */
    UN_VOUCHER("voucher_id", ArchivesType._13),

    ;

    private final String value;

    private final ArchivesType archivesType;

    ParentIDKeyEnum(String value, ArchivesType archivesType){
        this.value = value;
        this.archivesType = archivesType;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public ArchivesType getArchivesType() {
        return archivesType;
    }

    /**
     * Returns the first constant whose type matches; it throws BusinessException when the type has
     * no entry, null included.
     */
    public static ParentIDKeyEnum fromEntityType(ArchivesType archivesType) {
        return Arrays.stream(ParentIDKeyEnum.values())
                .filter(t -> t.getArchivesType() == archivesType).findFirst()
                .orElseThrow(() -> new BusinessException("ParentIDKeyEnum没有配置"+archivesType));
    }

}
