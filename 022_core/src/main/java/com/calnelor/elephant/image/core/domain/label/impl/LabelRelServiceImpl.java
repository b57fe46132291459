/*
 * Spring service that implements LabelRelService by returning fixed values. Each method ignores
 * its arguments and calls no repository: the id and list lookups return null, and the update and
 * delete methods return 0 as their row count.
 */
package com.calnelor.elephant.image.core.domain.label.impl;

import com.calnelor.elephant.image.core.domain.label.LabelRelService;
import com.calnelor.elephant.image.core.repository.model.LabelRelEntity;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LabelRelServiceImpl implements LabelRelService {

    @Override
    public Long insertLabelRelData(LabelRelEntity record) {
        return null;
    }

    @Override
    public int updateLabelRelData(List<Long> labelIds, Long ticketDataId, String userName, Long userId) {
        return 0;
    }

    @Override
    public int updateLabelRelStatusByLabelID(Long labelId, int labelStatus) {
        return 0;
    }

    /**
     * Callers get null here, not an empty list, so they must check for null before they iterate
     * over the result.
     */
    @Override
    public List<LabelRelEntity> selectByTicketDataID(Long billId,Long tenantId) {
        return null;
    }

    @Override
    public List<LabelRelEntity> selectByTicketDataIdList(List<Long> billIdList, Long tenantId) {
        return null;
    }

    @Override
    public int deleteLabelRelData(List<Long> recordIdList) {
        return 0;
    }


}
