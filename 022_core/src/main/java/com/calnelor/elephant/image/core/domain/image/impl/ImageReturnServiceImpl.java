/*
 * Reads and writes image return records through a DAO using example criteria, and builds such
 * records from raw request values. Both queries filter by tenant plus either image id or bill
 * code. When no operate type is given, they fall back to the BACK operate type.
 * setImageReturnEntity only builds an entity with descriptive type and reason text and does not
 * persist it, so its result must be passed to insertImageBack to be stored.
 */
package com.calnelor.elephant.image.core.domain.image.impl;

import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.LogOperateTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.image.core.repository.dao.ImageReturnDao;
import com.calnelor.elephant.image.core.repository.model.ImageReturnEntity;
import com.calnelor.elephant.image.core.repository.model.ImageReturnExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像退回方法实现类
 *
 */
@Service
public class ImageReturnServiceImpl implements ImageReturnService, Validator {

    @Autowired
    private ImageReturnDao imageReturnDao;

    /**
     * 根据影像id查询回退记录
     */
    @Override
    public List<ImageReturnEntity> selectImageBackByImageId(Long tenantId, Long imageId, Integer logOperateType) {
        ImageReturnExample example = new ImageReturnExample();
        ImageReturnExample.Criteria criteria = example.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andImageIdEqualTo(imageId);
        // A missing operate type defaults to the BACK code, so passing null returns only BACK
        // records, not records of every type.
        if (ValidatorUtil.isEmpty(logOperateType)) {
            criteria.andOperateTypeEqualTo(LogOperateTypeEnum.BACK.getCode());
        } else {
            criteria.andOperateTypeEqualTo(logOperateType);
        }
        return imageReturnDao.selectByExample(example);
    }

    /**
     * 插入影像回退记录
     */
    @Override
    public void insertImageBack(ImageReturnEntity entity) {
        // insertSelective writes only the fields that are set. Fields that setImageReturnEntity
        // leaves null are therefore left out of the insert.
        imageReturnDao.insertSelective(entity);
    }

    /**
     * 获得影像回退实体，并set值
     */
    @Override
    public ImageReturnEntity setImageReturnEntity(Long tenantId, String billCode, Long imageId, String backType, String backReason, String backRemark,
                                                  Long createUser, String userName, boolean isCheckBill, Integer operateType,
                                                  final String invoiceNo, final String invoiceCode, final String invoiceSheet) {
        // Bill code, image id and invoice fields are set only when non-empty; otherwise they stay
        // null.
        ImageReturnEntity imageReturnEntity = new ImageReturnEntity();
        if (ValidatorUtil.isNotEmpty(billCode)) {
            imageReturnEntity.setBillCode(billCode);
        }
        if (ValidatorUtil.isNotEmpty(imageId)) {
            imageReturnEntity.setImageId(imageId);
        }
        if (ValidatorUtil.isNotEmpty(invoiceNo)) {
            imageReturnEntity.setInvoiceNo(invoiceNo);
        }
        if (ValidatorUtil.isNotEmpty(invoiceCode)) {
            imageReturnEntity.setInvoiceCode(invoiceCode);
        }
        if (ValidatorUtil.isNotEmpty(invoiceSheet)){
            imageReturnEntity.setInvoiceSheet(invoiceSheet);
        }
        // 设置影像回退类型描述
        String backTypeStr = "";
        BackTypeEnum backTypeEnum = null;
        // backType is expected as a numeric string. Integer.parseInt throws NumberFormatException
        // for both null and non-numeric text, which is caught here. For example, "abc" leaves
        // backTypeEnum null and stores an empty returnType.
        try {
            backTypeEnum = BackTypeEnum.fromCode(Integer.parseInt(backType));
        } catch (NumberFormatException e) {
        }
        if (null != backTypeEnum) {
            // Check-bill flows store the enum's check description, and all other flows store its
            // plain name.
            if (isCheckBill) {
                backTypeStr = backTypeEnum.getCheckDesc();
            } else {
                backTypeStr = backTypeEnum.getName();
            }
        }
        imageReturnEntity.setReturnType(backTypeStr);
        // 设置影像回退原因描述
        String backReasonStr = "";
        BackReasonEnum backReasonEnum = null;
        // Follows the same parsing as backType: a null or non-numeric reason leaves returnReason
        // as the empty string.
        try {
            backReasonEnum = BackReasonEnum.fromCode(Integer.parseInt(backReason));
        } catch (NumberFormatException e) {
        }
        if (null != backReasonEnum) {
            if (isCheckBill) {
                backReasonStr = backReasonEnum.getCheckDesc();
            } else {
                backReasonStr = backReasonEnum.getName();
            }
        }
        imageReturnEntity.setReturnReason(backReasonStr);
        // The remark is stored exactly as passed, including null or empty.
        imageReturnEntity.setReturnRemark(backRemark);
        // The creation time is taken when the entity is built, not when it is inserted.
        imageReturnEntity.setCreateTime(DateHelp.getNowDate());
        imageReturnEntity.setCreateUser(createUser);
        imageReturnEntity.setCreateUserName(userName);
        imageReturnEntity.setTenantId(tenantId);
        imageReturnEntity.setOperateType(operateType);
        return imageReturnEntity;
    }

    /**
     * 根据单号查询退回记录
     */
    @Override
    public List<ImageReturnEntity> selectImageBackByBillCode(Long tenantId, String billCode, Integer logOperateType) {
        ImageReturnExample example = new ImageReturnExample();
        ImageReturnExample.Criteria criteria = example.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        // Bill code is matched exactly and is not checked for emptiness here, unlike in
        // setImageReturnEntity.
        criteria.andBillCodeEqualTo(billCode);
        // Uses the same operate-type default as the image-id query, so both lookups return BACK
        // records unless another type is given.
        if (ValidatorUtil.isEmpty(logOperateType)) {
            criteria.andOperateTypeEqualTo(LogOperateTypeEnum.BACK.getCode());
        } else {
            criteria.andOperateTypeEqualTo(logOperateType);
        }
        return imageReturnDao.selectByExample(example);
    }
}
