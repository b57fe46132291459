package com.calnelor.elephant.wilmar.image.core.domain.label;

import com.calnelor.elephant.wilmar.image.core.repository.model.LabelRelEntity;

import java.util.List;

/**
 * 标记关系类
 *
 */
public interface LabelRelService {

	/**
	 * 插入标记关系数据
	 * @param labelRelEntity 标记关系实体
	 * @return ID
	 */
	Long insertLabelRelData(LabelRelEntity labelRelEntity);

	/**
	 * 通过票据ID更新标记关系数据
	 * @param labelIdList 标记ID列表
	 * @param ticketDataId 票据ID
	 * @param updateUserName 更新用户名
	 * @param updateUserId 更新用户ID
	 * @return 更新条数
	 */
	int updateLabelRelData(List<Long> labelIdList,Long ticketDataId,String updateUserName,Long updateUserId);

	/**
	 * 更新标记关系状态
	 * @param labelID 标签ID
	 * @param labelStatus 标签状态
	 * @return 更新条数
	 */
	int updateLabelRelStatusByLabelID(Long labelID,int labelStatus);

	/**
	 * 通过票据ID获取标记关系数据
	 * @param ticketId 票据ID
	 * @param userId 用户ID
	 * @return 标记关系列表
	 */
	List<LabelRelEntity> selectByTicketDataID(Long ticketId,Long userId);

	/**
	 * 通过票据ID列表获取标记关系数据
	 * @param ticketIdList 票据ID列表
	 * @param userId 用户ID
	 * @return 标记关系列表
	 */
	List<LabelRelEntity> selectByTicketDataIdList(List<Long> ticketIdList,Long userId);

	/**
	 * 通过标记关系ID删除标记关系数据
	 * @param labelRelIdList 标记关系ID列表
	 * @return 更新条数
	 */
	int deleteLabelRelData(List<Long> labelRelIdList);
}
