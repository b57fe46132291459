/*
 * Holds the borrow situation and borrow status of one archive resource, kept separately for its
 * electronic and paper forms. One constructor reads these from a map with snake_case keys. The
 * other starts from a resource id, a type and an electronic flag, and leaves all four statuses
 * null. The fluent borrowSituation and borrowStatus methods then write to the electronic or the
 * paper pair, depending on that flag, and return this so calls can be chained.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity.general;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;

import java.util.Map;
import lombok.Data;

@Data
public class ResourceBorrowStatus {

    private Long resourceId;

    private Long volumeId;

    private ArchivesTypeEnum resourceType;

    private BorrowSituation borrowSituation;

    private BorrowStatus borrowStatus;

    private BorrowSituation paperBorrowSituation;

    private BorrowStatus paperBorrowStatus;

    private boolean electronic;

    /**
     * This constructor leaves resourceId and resourceType null and electronic false, so the fluent
     * methods on an object built this way update only the paper fields.
     */
    public ResourceBorrowStatus(Map<String, Object> resourceBorrowMap) {
        this.volumeId = CommonTools.getLong(resourceBorrowMap.get("volume_id"));
        this.borrowSituation = EnumUtil.fromCode(BorrowSituation.class,
                CommonTools.getString(resourceBorrowMap.get("borrow_situation")));
        this.borrowStatus = EnumUtil.fromCode(BorrowStatus.class,
                CommonTools.getString((resourceBorrowMap.get("borrow_status"))));
        this.paperBorrowSituation = EnumUtil.fromCode(BorrowSituation.class,
                CommonTools.getString((resourceBorrowMap.get("paper_borrow_situation"))));
        this.paperBorrowStatus = EnumUtil.fromCode(BorrowStatus.class,
                CommonTools.getString((resourceBorrowMap.get("paper_borrow_status"))));
    }

    public ResourceBorrowStatus(Long resourceId, ArchivesTypeEnum resourceType, boolean electronic) {
        this.resourceId = resourceId;
        this.resourceType = resourceType;
        this.electronic = electronic;
    }

    /**
     * This sits beside the Lombok-generated setBorrowSituation, which always writes the electronic
     * field; this method picks the electronic or paper field by the flag.
     */
    public ResourceBorrowStatus borrowSituation(BorrowSituation borrowSituation) {
        if (this.electronic) {
            this.borrowSituation = borrowSituation;
        } else {
            this.paperBorrowSituation = borrowSituation;
        }
        return this;
    }

    public ResourceBorrowStatus borrowStatus(BorrowStatus borrowStatus) {
        if (this.electronic) {
            this.borrowStatus = borrowStatus;
        } else {
            this.paperBorrowStatus = borrowStatus;
        }
        return this;
    }

}
