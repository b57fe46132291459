/*
 * Declares label operations: save and delete labels, look them up by tenant, name or id, check
 * name clashes, count labels and read a user's label history.
 */
package com.calnelor.elephant.image.core.business.application.collect.label.service;

import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.imagesaas.entity.SystemLabelsHistory;

import java.util.List;

public interface SystemLabelService {
    Long save(SystemLabel entity);

    List<SystemLabelsHistory> listSystemLabelsHistoryOrderCreateTime(Long userId, Integer limit);

    List<SystemLabel> selectList(Long tenantId, String name);

    List<SystemLabel> selectList(List<Long> ids);

    Integer delete(Long id);

    /**
     * True when another label in the tenant has this name; labelId, if given, is left out of the
     * check.
     */
    boolean checkLabelName(Long tenantId, String labelName, Long labelId);

    Integer countLabel(Long tenantId,List<Long> labelIds);

    List<SystemLabel> selectByNames(Long tenantId,List<String> labelNameList);

}
