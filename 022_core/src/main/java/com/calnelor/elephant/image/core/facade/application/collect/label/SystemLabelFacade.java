/*
 * Declares the system label operations the collect layer uses: saving a label, listing labels by
 * tenant and workflow number or by ids, and checking a label name.
 */
package com.calnelor.elephant.image.core.facade.application.collect.label;

import com.calnelor.imagesaas.entity.SystemLabel;

import java.util.List;

public interface SystemLabelFacade {

    Long save(SystemLabel systemLabel);

    List<SystemLabel> selectList(Long tenant, String workflowNo);

    /**
     * An overload that selects by label ids instead of by tenant and workflow number.
     */
    List<SystemLabel> selectList(List<Long> labelIds);

    Boolean checkLabelName(Long tenantId, String labelName, Long id);

}
