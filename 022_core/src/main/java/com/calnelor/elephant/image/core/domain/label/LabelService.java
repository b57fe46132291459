package com.calnelor.elephant.image.core.domain.label;

import com.calnelor.elephant.image.core.repository.model.LabelEntity;

import java.util.List;

/**
 * Label storage. checkLabelName with a labelId answers whether the name is taken by another label,
 * so a label being edited can keep its own name.
 */
public interface LabelService {

    Long insertLabelData(LabelEntity record);

    /**
     * 修改标签
     * @param record
     * @return
     */
    int updateLabelData(LabelEntity record);

    /**
     * 标签列表
     * @param tenantId
     * @param status
     * @param labelName
     * @return
     */
    List<LabelEntity> selectLabelData(Long tenantId,Long userId,Integer status,String labelName);

    /**
     * Fetches labels by primary key only, with no tenant or user filter; an empty list gives an
     * empty result.
     */
    List<LabelEntity> selectLabelDataList(List<Long> labelIdList);

    /**
     * 标签详情
     * @param id
     * @return
     */
    LabelEntity selectByLabelID(Long id);

    /**
     * 校验标签名称
     * @param tenantId
     * @param labelName
     * @return
     */
    List<LabelEntity> checkLabelName(Long tenantId,Long userId,String labelName);

    /**
     * 校验标签名称
     * @param userId
     * @param tenantId
     * @param labelId
     * @param labelName
     * @return
     */
    boolean checkLabelName(Long tenantId,Long userId,String labelName,Long labelId);

    /**
     * 根据id修改状态
     * @param labelIdList
     * @param enable
     * @return
     */
    int updateLabelStatusByIds(List<Long> labelIdList,Integer enable);


    /**
     * 根据标签名查询
     * @param tenantId
     * @param labelNameList
     * @return
     */
    List<LabelEntity> selectByNames(Long tenantId,List<String> labelNameList);


}
