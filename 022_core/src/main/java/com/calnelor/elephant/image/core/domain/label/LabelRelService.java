package com.calnelor.elephant.image.core.domain.label;

import com.calnelor.elephant.image.core.repository.model.LabelRelEntity;

import java.util.List;

/**
 * Label-to-bill relations. updateLabelRelData replaces the whole label set of one bill with
 * labelIds rather than adding to it.
 */
public interface LabelRelService {

    /**
     * 设置标签关联
     *
     * @param record
     */
    Long insertLabelRelData(LabelRelEntity record);

    /**
     * 修改标签，根据标签ids全量修改
     *
     * @param labelIds     标签id
     * @param ticketDataId 单据id
     * @param userName
     * @param userId
     * @return
     */
    int updateLabelRelData(List<Long> labelIds, Long ticketDataId, String userName, Long userId);

    /**
     * 根据标签id修改状态
     *
     * @param labelId
     * @param labelStatus
     * @return
     */
    int updateLabelRelStatusByLabelID(Long labelId, int labelStatus);

    /**
     * 根据单据id 查询标签关联
     *
     * @param billId
     * @return
     */
    List<LabelRelEntity> selectByTicketDataID(Long billId,Long tenantId);

    /**
     * Queries label relations for several bills in one call; each id in billIdList is a bill id,
     * scoped to tenantId like selectByTicketDataID.
     */
    List<LabelRelEntity> selectByTicketDataIdList(List<Long> billIdList,Long tenantId);

    /**
     * 批量删除
     *
     * @param recordIdList
     * @return
     */
    int deleteLabelRelData(List<Long> recordIdList);


}
