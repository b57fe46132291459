package com.calnelor.elephant.wilmar.image.core.domain.label;

import com.calnelor.elephant.wilmar.image.core.repository.model.LabelEntity;

import java.util.List;

/**
 * 标记类
 *
 */
public interface LabelService {

	/**
	 * 插入表记数据
	 * @param labelEntity 标签实体
	 * @return ID
	 */
	Long insertLabelData(LabelEntity labelEntity);

	/**
	 * 更新标签数据
	 * @param labelEntity 标签实体
	 * @return 更新条数
	 */
	int updateLabelData(LabelEntity labelEntity);

	/**
	 * 获取标签数据
	 * @param tenantId 租户ID
	 * @param userId 用户ID
	 * @param statusType 启用状态
	 * @return 标签实体列表
	 */
	List<LabelEntity> selectLabelData(Long tenantId, Long userId, Integer statusType);

	/**
	 * 获取表表记数据列表
	 * @param labelIDList 标签ID列表
	 * @return 标签实体列表
	 */
	List<LabelEntity> selectLabelDataList(List<Long> labelIDList);

	/**
	 * 通过ID获取标签数据
	 * @param labelId 标签ID
	 * @return 标签实体
	 */
	LabelEntity selectByLabelID(Long labelId);

	/**
	 * 判断是否存在标记名称
	 * @param tenantId 租户ID
	 * @param userId 用户ID
	 * @param labelName 标签名称
	 * @return 标签实体列表
	 */
	List<LabelEntity> checkLabelName(Long tenantId,Long userId, String labelName);

	/**
	 * 通过ID列表更新标签数据状态
	 * @param labelIdList 标签ID列表
	 * @param enable 状态
	 * @return 更新条数
	 */
	int updateLabelStatusByIds(List<Long> labelIdList, Integer enable);

	/**
	 * 判断标签是否存在
	 * @param tenantId 租户
	 * @param userId 用户
	 * @param labelName 标签名称
	 * @param labelId 标签ID
	 * @return 是否存在
	 */
	boolean checkLabelName(Long tenantId,Long userId,String labelName,Long labelId);
}
