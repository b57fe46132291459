/*
 * Implements the label-relation operations as fixed results with no storage access. The insert and
 * both select methods return null, and the update, status and delete methods return 0, whatever
 * arguments are passed. Callers that iterate a select result or use the inserted ID must therefore
 * check for null.
 */
package com.calnelor.elephant.wilmar.image.core.domain.label.impl;

import com.calnelor.elephant.wilmar.image.core.domain.label.LabelRelService;
import com.calnelor.elephant.wilmar.image.core.repository.model.LabelRelEntity;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LabelRelServiceImpl implements LabelRelService {

    @Override
    public Long insertLabelRelData(LabelRelEntity labelRelEntity) {
        return null;
    }

    @Override
    public int updateLabelRelData(List<Long> labelIdList, Long ticketDataId, String updateUserName, Long updateUserId) {
        return 0;
    }

    @Override
    public int updateLabelRelStatusByLabelID(Long labelID, int labelStatus) {
        return 0;
    }

    @Override
    public List<LabelRelEntity> selectByTicketDataID(Long ticketId, Long userId) {
        return null;
    }

    @Override
    public List<LabelRelEntity> selectByTicketDataIdList(List<Long> ticketIdList, Long userId) {
        return null;
    }

    @Override
    public int deleteLabelRelData(List<Long> labelRelIdList) {
        return 0;
    }
}
