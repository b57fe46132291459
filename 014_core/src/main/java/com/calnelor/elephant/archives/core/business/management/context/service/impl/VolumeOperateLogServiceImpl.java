/*
 * Writes and reads volume operate log rows through VolumeOperateLogRepository. Both public save
 * overloads fill an entity from the enum's value and description and then call a private helper.
 * One overload adds tenant fields and a fixed system operator name; the other adds only a remark.
 * The query converts the repository result, turning a null result into an empty list.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.VolumeOperateLogEntity;
import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeOperateLogRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeOperateLogService;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOperateLogDto;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 案卷操作日志(VolumeOperateLog)服务实现类
 */
@Service
@Deprecated
public class VolumeOperateLogServiceImpl implements VolumeOperateLogService {
	private static final Logger log = LoggerFactory.getLogger(VolumeOperateLogServiceImpl.class);

	private final VolumeOperateLogRepository volumeOperateLogRepository;
	private final Converter converter;

	/**
	 * 记录案卷操作日志
	 */
	@Override
	public void saveOperateLog(String businessType, VolumeOperateLogEnums enums, Long volumeId, Long tenantId, String tenantCode) {
		VolumeOperateLogEntity entity = new VolumeOperateLogEntity();
		entity.setBusinessType(businessType);
		entity.setVolumeId(volumeId);
		entity.setTenantId(tenantId);
		entity.setTenantCode(tenantCode);
		// Entries from this overload are attributed to a fixed system operator label in both the
		// operator and update-user fields.
		entity.setOperator("系统操作");
		entity.setUpdateUserName("系统操作");
		entity.setType(enums.getValue());
		entity.setContent(enums.getDescription());
		saveOperateLog(entity);
	}

	@Override
	public void saveOperateLog(String businessType, VolumeOperateLogEnums enums, Long volumeId, String remark) {
		VolumeOperateLogEntity entity = new VolumeOperateLogEntity();
		entity.setBusinessType(businessType);
		entity.setVolumeId(volumeId);
		entity.setType(enums.getValue());
		entity.setContent(enums.getDescription());
		entity.setRemark(remark);
		saveOperateLog(entity);
	}

	/**
	 * Returns the id from insertLog, but both public overloads discard it.
	 */
	private Long saveOperateLog(VolumeOperateLogEntity entity) {
		return volumeOperateLogRepository.insertLog(entity);
	}

	/**
	 * 根据主表 ID 查询日志
	 *
	 * @param orderField 根据字段排序
	 * @param order 升序/降序
	 * @return List<VolumeOperateLogDto>
	 */
	@Override
	public List<VolumeOperateLogDto> queryOperateLogByVolumeId(Long volumeId, String orderField, String order) {
		// converter::to maps the whole list in one call. A null repository result becomes
		// Collections.emptyList, which is immutable.
		return Optional.ofNullable(volumeOperateLogRepository.findOperateLogByVolumeId(volumeId, orderField, order))
			.map(converter::to)
			.orElseGet(Collections::emptyList);
	}

	public VolumeOperateLogServiceImpl(VolumeOperateLogRepository volumeOperateLogRepository, Converter converter) {
		this.volumeOperateLogRepository = volumeOperateLogRepository;
		this.converter = converter;
	}
}
