/*
 * Describes one change to archive resources: the archives, grouped by archive type, and the two
 * flags lend and electronic. The private constructor leaves the four static factories as the only
 * way to create one. Each factory fixes one pairing of the flags: lend is true for the lend
 * builders and false for the revert builders, and electronic is true for the electronic builders
 * and false for the paper builders.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity.general;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class GeneralResourceChange {

    /**
     * Each factory stores the caller's map as passed in, so later changes to that map are visible
     * here.
     */
    private Map<ArchivesTypeEnum, List<Archive>> nodeMap;

    /**
     * These are Boolean objects, but every factory sets both, so they stay non-null unless a
     * Lombok setter later assigns null.
     */
    private Boolean lend;

    private Boolean electronic;

    private GeneralResourceChange() {

    }

    public static GeneralResourceChange buildRevertElectronic(Map<ArchivesTypeEnum, List<Archive>> nodeMap) {
        GeneralResourceChange changeOption = new GeneralResourceChange();
        changeOption.setNodeMap(nodeMap);
        changeOption.setLend(false);
        changeOption.setElectronic(true);
        return changeOption;
    }

    public static GeneralResourceChange buildLendElectronic(Map<ArchivesTypeEnum, List<Archive>> nodeMap) {
        GeneralResourceChange changeOption = new GeneralResourceChange();
        changeOption.setNodeMap(nodeMap);
        changeOption.setLend(true);
        changeOption.setElectronic(true);
        return changeOption;
    }

    public static GeneralResourceChange buildRevertPaper(Map<ArchivesTypeEnum, List<Archive>> nodeMap) {
        GeneralResourceChange changeOption = new GeneralResourceChange();
        changeOption.setNodeMap(nodeMap);
        changeOption.setLend(false);
        changeOption.setElectronic(false);
        return changeOption;
    }

    public static GeneralResourceChange buildLendPaper(Map<ArchivesTypeEnum, List<Archive>> nodeMap) {
        GeneralResourceChange changeOption = new GeneralResourceChange();
        changeOption.setNodeMap(nodeMap);
        changeOption.setLend(true);
        changeOption.setElectronic(false);
        return changeOption;
    }

    private boolean a;

}
