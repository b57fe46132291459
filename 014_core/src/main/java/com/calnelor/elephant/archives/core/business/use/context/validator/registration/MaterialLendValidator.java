/*
 * Validates a physical-archive lend registration. After the shared base checks it rejects
 * applications in status _0 or past their end time. It asks BorrowService whether each requested
 * archive may be lent, and inside that call checks the storage status of the volume itself or of
 * every volume reached through its index and voucher records. It then rejects electronic-scope or
 * status _3 resource rows and stores the checked volumes, grouped by directory id, in the context
 * as "volumeMap".
 */
package com.calnelor.elephant.archives.core.business.use.context.validator.registration;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowResourceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephantarchives.dict.ApplyStatus;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.Volume;

import io.tordenor.web.utils.SpringContextUtil;
import io.vavr.control.Either;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * 功能描述：实物档案借出验证器
 */
@Component
public class MaterialLendValidator extends BaseValidator implements Validator<BorrowMaterialRecordEntity, ValidatorResult> {

    /**
     * Same order value as the return validator; this class does not override group.
     */
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public ValidatorResult validate(ValidatorContext context, BorrowMaterialRecordEntity entity) {

        super.validator(context, entity);

        Map<String, Object> applyInfo = (Map<String, Object>) context.get("applyInfo");

        String applyStatus = applyInfo.get("status").toString();
        ValidateUtils.checkArgument(ApplyStatus._0.getCode().equals(applyStatus), "待受理申请单不能借出登记");
        // apply_end_time is read as a number and converted; the check fails only when the current
        // time is strictly after it, so lending at the exact end instant still passes.
        LocalDateTime applyEndTime = DateUtil.asLocalDateTime(CommonTools.getLong(applyInfo.get("apply_end_time")));
        ValidateUtils.checkArgument(LocalDateTime.now().compareTo(applyEndTime) > 0, "借阅时间已过的申请单不能借出登记"); //当前时间,大于申请时间

        // Collaborators are looked up from the Spring context on each call, through two different
        // context utility classes.
        BorrowService borrowService = SpringContextUtil.getBean(BorrowService.class);
        AccountVoucherRepository voucherRepository = SpringContextUtil.getBean(AccountVoucherRepository.class);
        VolumeService volumeService = SpringContextUtil.getBean(VolumeService.class);
        RelationRepository relationRepository = SpringContextUtils.getBean(RelationRepository.class);
        // Filled only inside the isNotBorrow callback, so it holds just volume-type archives whose
        // map the service passed to the callback.
        List<Volume> volumes = Lists.newArrayList();
        for (Archive archive : entity.getArchives()) {
            // A Left result carries an error message that is rethrown below, while a checkArgument
            // failure inside the callback propagates straight out of this call.
            Either<String, Boolean> either = borrowService.isNotBorrow(archive, map -> {
                if (ArchivesTypeEnum.VOLUME.equals(archive.getType())) {
                    checkVolumeStatus(map);
                    volumes.add(Volume.fromOQSMap(map));
                } else {
                    // For non-volume archives the volume is reached indirectly: each index entry
                    // names a voucher, and only vouchers with a volume id have that volume's
                    // storage status checked.
                    List<ArchiveIndex> voucherTreeIndexList = relationRepository.findArchiveIndex(archive.getId(), archive.getType().getValue());
                    if (CollectionUtils.isNotEmpty(voucherTreeIndexList)) {
                        voucherTreeIndexList.forEach(voucherTreeIndex -> {
                            AccountVoucher accountVoucher = voucherRepository.getById(voucherTreeIndex.getVoucherId());
                            Optional.ofNullable(accountVoucher.getVolumeId()).ifPresent(volumeId -> checkVolumeStatus(volumeService.getVolume(volumeId)));
                        });
                    }
                }
            });
            if (!either.isRight()) {
                ValidateUtils.throwMessage(either.getLeft());
            }
        }

        // Unlike the per-archive loop above, these checks cover every resource row the base
        // validator loaded for this request.
        List<BorrowResourceEntity> borrowResources = ToMapConverter.map2entity((List<Map<String, Object>>) context.get("borrowResource"), BorrowResourceEntity.class);
        borrowResources.forEach(resourceEntity -> {
            ValidateUtils.checkArgument(BorrowScope.ELECTRONIC.getCode().equals(resourceEntity.getBorrowScope()), "电子借阅的档案不能纸质借出!");
            ValidateUtils.checkArgument(BorrowResourceStatus._3.getCode().equals(resourceEntity.getResourceStatus()), "已归还档案，不允许再次借出!");
        });
        // For example, three volumes where two share directory 7 and one has directory 9 become
        // {7:[v1,v2], 9:[v3]}.
        Map<Long, List<Volume>> volumeMap = volumes.stream().collect(Collectors.groupingBy(Volume::getDirectoryId));
        context.put("volumeMap", volumeMap);
        return ValidatorResult.DEFAULT;
    }

    /**
     * 分册实物文件是否处于待入库状态， 待入库不允许借出
     */
    private void checkVolumeStatus(Map<String, Object> volumeMap ) {
        // The raw status string is mapped to the enum by code; lending is refused when it equals
        // _1, the pending-storage state named in the method comment.
        VolumeStorageStatus storageStatus = EnumUtil.fromCode(VolumeStorageStatus.class, CommonTools.getString(volumeMap.get("status")));
        ValidateUtils.checkArgument(VolumeStorageStatus._1.equals(storageStatus), "待入库分册不允许借出登记");
    }
}
