/*
 * Implements voucher sorting on top of repositories and relation helpers inherited from
 * AbstractSortService. Adding an attachment creates it through ReceiveService, splices its id into
 * the voucher's ordered attachment list and rebuilds the voucher's relation from that list.
 * Removal rebuilds the relation from the ids removeBuild returns, then deletes the attachments.
 * Editing patches the attachment and has relationAppService recalculate the relation. Voucher
 * status changes through partial updates: adding sets VolumeStatus._5, submit sets _0 with the
 * sorting user and time, and back sets _5 again.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.management.context.repository.AttachementRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.IdsRequest;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.archives.core.facade.dto.sort.AddManualResourceDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.FileDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.RemoveManualResourceDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.UpdateManualResourceDto;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Service
@Validated
@AllArgsConstructor
public class ElecVoucherSortingFacadeImpl extends AbstractSortService implements ElecVoucherSortingFacade{

	/**
	 * Used for the in-place attachment update and the bulk attachment delete.
	 */
	private final AttachementRepository attachementRepository;
	/**
	 * Turns each uploaded file key into the URL stored on the file record.
	 */
	private final FileManager fileManager;
	/**
	 * Read here only for the tenant's upload file count limit.
	 */
	private final SystemFacade systemFacade;
	private final ReceiveService receiveService;

	@Override
	public void addManualResource(@Valid AddManualResourceDto dto) {
		AccountVoucher accountVoucher = accountVoucherRepository.getById(dto.getVoucherId());
		ValidateUtils.checkNotNull(accountVoucher, "未查到凭证信息");
		ValidateUtils.checkArgument(
				!VolumeStatus._4.getCode().equals(accountVoucher.getStatus())
						&& !VolumeStatus._5.getCode().equals(accountVoucher.getStatus()), "凭证状态非整理状态!");

		// The limit is read on every call from the current user's tenant config; a null count
		// would throw NullPointerException when unboxed in the size comparison.
		Integer fileCount = systemFacade.findOneSysConfig(UserInfoHolder.get().getTenantId()).getUploadFileCount();
		ValidateUtils.checkArgument(dto.getFiles().size() > fileCount, "上传文件数量不能超过" + fileCount);

		// The attachment is created before the relation is read, so its id is known when it is
		// spliced into the order below.
		long newId = createAttachement(dto, accountVoucher);
		List<ArchiveIndex> archiveIndexes = relationRepository.findArchiveIndexes(dto.getVoucherId());
		// Keeps only attachment entries, in repository order; entityType must be a numeric string,
		// or Integer.valueOf throws NumberFormatException.
		List<Long> ids = archiveIndexes.stream()
				.filter(index -> ArchivesTypeEnum.ATTACHMENT.getValue().equals(Integer.valueOf(index.getEntityType()))).map(ArchiveIndex::getEntityId)
				.collect(Collectors.toList());
		// insert the new attachment right after previousId (at the front when previousId is the voucher itself)
		if (dto.getPreviousId() != null && dto.getPreviousId() > 0) {
			List<Long> newIds = new ArrayList<>();
			// Example with ids [11, 12]: previousId equal to the voucher id gives [new, 11, 12];
			// previousId 11 gives [11, new, 12]; a null or non-positive previousId appends, giving
			// [11, 12, new].
			if (dto.getPreviousId().equals(dto.getVoucherId())) {
				newIds.add(newId);
			}
			for (Long id : ids) {
				newIds.add(id);
				// A previousId matching neither the voucher id nor any listed id leaves newId out
				// of the list; a previousId listed twice gets newId after each occurrence.
				if (dto.getPreviousId().equals(id)) {
					newIds.add(newId);
				}
			}
			ids = newIds;
		} else {
			ids.add(newId);
		}

		// Every id is tagged as an attachment, so generateRelation receives attachments only, in
		// the new order.
		List<Tuple2<Long, Integer>> archiveIds = ids.stream()
				.map(id -> Tuple.of(id, ArchivesTypeEnum.ATTACHMENT.getValue())).collect(Collectors.toList());
		generateRelation(accountVoucher, archiveIds, null);
		// Only the status is set on this object, and it is applied to this one voucher id.
		AccountVoucher map = new AccountVoucher();
		map.setStatus(VolumeStatus._5.getCode());
		List<Long> voucherIds = new ArrayList<>();
		voucherIds.add(dto.getVoucherId());
		accountVoucherRepository.updateVoucherByIds(voucherIds, map);
	}


	/**
	 * Builds the attachment from the data type, the voucher and the request, creates it through
	 * receiveService and returns the new record's id.
	 */
	private long createAttachement(AddManualResourceDto dto, AccountVoucher accountVoucher) {
		ConfigAccountDataType accountDataType = configAccountDataTypeRepository
				.getAccountDataById(dto.getResourceTypeId());
		ValidateUtils.checkNotNull(accountDataType, "未查到资料类型");
		ValidateUtils.checkArgument(!BusinessType._3.getCode().equals(accountDataType.getBusinessType()), "业务类型非" + BusinessType._3.getDesc());
		AttachementEntity attachementEntity = new AttachementEntity();

		// A blank resource name falls back to the first file's name; an empty file list makes
		// get(0) throw IndexOutOfBoundsException.
		if (StringUtils.isNotBlank(dto.getResourceName())) {
			attachementEntity.setAttachmentName(dto.getResourceName());
		} else {
			attachementEntity.setAttachmentName(dto.getFiles().get(0).getFileName());
		}
		attachementEntity.setAttachmentNo(dto.getResourceNo());
		attachementEntity.setCompanyCode(accountVoucher.getCompanyCode());
		attachementEntity.setCompanyId(accountVoucher.getCompanyId());
		attachementEntity.setCompanyName(accountVoucher.getCompanyName());
		attachementEntity.setOrgId(accountVoucher.getOrgId());
		attachementEntity.setOrgCode(accountVoucher.getOrgCode());
		attachementEntity.setCustodyFormType(accountDataType.getCustodyFormType());
		attachementEntity.setTenantCode(accountVoucher.getTenantCode());
		attachementEntity.setTenantId(accountVoucher.getTenantId());
		// Custody form _1 gives material status _1; any other custody form, null included, gives
		// _2.
		if (CustodyFormType._1.getCode().equals(accountDataType.getCustodyFormType())) {
			attachementEntity.setMaterialStatus(MaterialStatus._1.getCode());
		} else {
			attachementEntity.setMaterialStatus(MaterialStatus._2.getCode());
		}
		attachementEntity.setBusinessType(BusinessType._3.getCode());
		attachementEntity.setAccountDataTypeName(accountDataType.getTypeName());
		attachementEntity.setAccountDataTypeId(accountDataType.getId());
		attachementEntity.setAccountDataTypeNo(accountDataType.getTypeNo());
		attachementEntity.setRemark(dto.getRemark());
		attachementEntity.setAttachmentCreateUser(UserInfoHolder.get().getUserName());
		attachementEntity.setAttachmentCreateTime(DateUtil.nowLocalDateTime());
		attachementEntity.setOrigSystem("手工上传");
		List<ArchiveFileEntity> fileList = new ArrayList<>();
		for (FileDto fileDto : dto.getFiles()) {
			String url = fileManager.getFileUrl(fileDto.getFileKey());
			ValidateUtils.checkArgument(StringUtils.isBlank(url), fileDto.getFileName() + "文件上传异常！请重新上传");
			ArchiveFileEntity archiveFileEntity = new ArchiveFileEntity();
			archiveFileEntity.setFileKey(fileDto.getFileKey());
			archiveFileEntity.setFileName(fileDto.getFileName());
			archiveFileEntity.setFileExt(fileDto.getFileExt());
			archiveFileEntity.setFileUrl(url);
			fileList.add(archiveFileEntity);
		}
		CommonResponse<ReceiveResponse> response = receiveService
				.createNoDetails(Collections.singletonList(Tuple.of(ToMapConverter.entity2map(attachementEntity),
						fileList)), EntityEnum.ATTACHEMENT)
				.get(0);
		// A non-OK code becomes an ApplicationException carrying the response message, so no id is
		// returned.
		if (CommonResponse.OK.equals(response.getCode())) {
			return response.getResult().getId();
		} else {
			throw new ApplicationException(response.getMessage());
		}
	}

	@Override
	@OqsTransactional
	public void updateManualResource(@Valid UpdateManualResourceDto dto) {
		ConfigAccountDataType accountDataType = configAccountDataTypeRepository
				.getAccountDataById(dto.getResourceTypeId());
		ValidateUtils.checkNotNull(accountDataType, "未查到资料类型");
		ValidateUtils.checkArgument(!BusinessType._3.getCode().equals(accountDataType.getBusinessType()), "业务类型非" + BusinessType._3.getDesc());
		// Only the id and the fields set below are filled; name, number and remark are copied as
		// given even when blank, with no fallback to a file name as on creation.
		AttachementEntity attachementEntity = new AttachementEntity();
		attachementEntity.setId(dto.getId());

		if (CustodyFormType._1.getCode().equals(accountDataType.getCustodyFormType())) {
			attachementEntity.setMaterialStatus(MaterialStatus._1.getCode());
		} else {
			attachementEntity.setMaterialStatus(MaterialStatus._2.getCode());
		}
		attachementEntity.setAccountDataTypeName(accountDataType.getTypeName());
		attachementEntity.setAccountDataTypeId(accountDataType.getId());
		attachementEntity.setAccountDataTypeNo(accountDataType.getTypeNo());
		attachementEntity.setCustodyFormType(accountDataType.getCustodyFormType());
		attachementEntity.setAttachmentName(dto.getResourceName());
		attachementEntity.setAttachmentNo(dto.getResourceNo());
		attachementEntity.setRemark(dto.getRemark());
		// The voucher is neither loaded nor status-checked here; its relation is only recalculated
		// after the attachment update.
		attachementRepository.updateAttachement(attachementEntity);
		relationAppService.recalculateRelation(dto.getVoucherId());
	}

	@Override
	@OqsTransactional
	public void removeManualResource(@Valid RemoveManualResourceDto dto) {
		AccountVoucher accountVoucher = accountVoucherRepository.getById(dto.getVoucherId());
		ValidateUtils.checkNotNull(accountVoucher, "未查到凭证信息");
		// The relation is regenerated from the ids removeBuild returns before the attachment
		// records are deleted.
		List<Long> ids = removeBuild(dto.getVoucherId(), dto.getRemoveIds(), ArchivesTypeEnum.ATTACHMENT);
		List<Tuple2<Long, Integer>> archiveIds = ids.stream()
				.map(id -> Tuple.of(id, ArchivesTypeEnum.ATTACHMENT.getValue())).collect(Collectors.toList());
		generateRelation(accountVoucher, archiveIds, null);
		attachementRepository.deleteAttachements(dto.getRemoveIds());
	}

	@Override
	@OqsTransactional
	public void submit(@Valid IdsRequest dto) {
		// The later status update uses dto.getIds(), not this loaded list.
		List<AccountVoucher> accountVoucherList = accountVoucherRepository.listByVoucherIds(dto.getIds());
		ValidateUtils.checkArgument(CollectionUtils.isEmpty(accountVoucherList), "未查到凭证信息");
		accountVoucherList.forEach(accountVoucher -> {
			//获取归档关系
			List<ArchiveIndex> list = relationRepository.findArchiveIndexes(accountVoucher.getId());
			ValidateUtils.checkNotEmpty(list, accountVoucher.getVoucherNo() + "凭证缺少原始凭证，不允许提交");
			//判断是否有附件
			long count = list.stream()
					.filter(m -> !ArchivesTypeEnum.VOUCHER.getValue().toString().equals(m.getEntityType())).count();
			ValidateUtils.checkArgument(count < 1, accountVoucher.getVoucherNo() + "凭证缺少原始凭证，不允许提交");
			ValidateUtils.checkArgument(!VolumeStatus._5.getCode().equals(accountVoucher.getStatus()),
					accountVoucher.getVoucherNo() + "凭证状态不正确");
		});

		// 更新凭证信息
		AccountVoucher map = new AccountVoucher();
		// The loop above finishes before this single update, which stamps status _0 with the
		// current user's id and name and the current time on every requested id.
		map.setStatus(VolumeStatus._0.getCode());
		map.setSortingUserId(UserInfoHolder.get().getId());
		map.setSortingUserName(UserInfoHolder.get().getUserName());
		map.setSortingTime(DateUtil.nowLocalDateTime());
		accountVoucherRepository.updateVoucherByIds(dto.getIds(), map);

	}

	/**
	 * Returns vouchers to status _5, the status addManualResource sets, after checking each one's
	 * business type and status.
	 */
	@Override
	public void back(@Valid IdsRequest dto) {
		List<AccountVoucher> accountVoucherList = accountVoucherRepository.listByVoucherIds(dto.getIds());
		ValidateUtils.checkArgument(CollectionUtils.isEmpty(accountVoucherList), "未查到凭证信息");
		accountVoucherList.forEach(accountVoucher -> {
			// Business type _3 is the value createAttachement stamps on manual attachments; here
			// it is checked on the voucher itself.
			ValidateUtils.checkArgument(!BusinessType._3.getCode()
					.equals(accountVoucher.getBusinessType()), "只允许拒收手工凭证！");
			ValidateUtils.checkArgument(!VolumeStatus._0.getCode().equals(accountVoucher.getStatus()), accountVoucher.getVoucherNo() + "凭证状态不正确");

		});
		AccountVoucher map = new AccountVoucher();
		map.setStatus(VolumeStatus._5.getCode());
		accountVoucherRepository.updateVoucherByIds(dto.getIds(), map);

	}
}
