/*
 * Builds, stores and looks up image return records through ImageReturnDao, using
 * ImageReturnExample criteria. Lookups add a tenant condition plus either an image id or a bill
 * code condition to a single criteria object. setImageReturnEntity only assembles an entity in
 * memory, turning the numeric back type and back reason codes into text. insertImageBack then
 * persists it, so callers build first and insert second.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image.impl;

import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.repository.dao.ImageReturnDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageReturnEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageReturnExample;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageReturnServiceImpl implements ImageReturnService, Validator {

    @Autowired
    private ImageReturnDao imageReturnDao;

    @Override
    public List<ImageReturnEntity> selectImageBackByImageId(Long tenantId, Long imageId) {
        ImageReturnExample example = new ImageReturnExample();
        ImageReturnExample.Criteria criteria = example.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andImageIdEqualTo(imageId);
        return imageReturnDao.selectByExample(example);
    }

    @Override
    public void insertImageBack(ImageReturnEntity entity) {
        // Persists the entity as given, with no validation or defaulting done here.
        imageReturnDao.insertSelective(entity);
    }

    /**
     * Builds a return record but does not save it. billCode and imageId are set only when not
     * empty and stay null otherwise. isCheckBill chooses the text taken from each enum: the check
     * description when true, the name when false. For example, isCheckBill=false stores
     * BackTypeEnum's name as the return type.
     */
    @Override
    public ImageReturnEntity setImageReturnEntity(Long tenantId, String billCode, Long imageId, Integer backType, Integer backReason
            , String backRemark, Long createUser, String userName, boolean isCheckBill) {
        ImageReturnEntity imageReturnEntity = new ImageReturnEntity();
        if (ValidatorUtil.isNotEmpty(billCode)) {
            imageReturnEntity.setBillCode(billCode);
        }
        if (ValidatorUtil.isNotEmpty(imageId)) {
            imageReturnEntity.setImageId(imageId);
        }
        // A code that fromCode does not map leaves the return type as an empty string rather than
        // null. The same rule applies to the reason below.
        String backTypeStr = "";
        BackTypeEnum backTypeEnum = BackTypeEnum.fromCode(backType);
        if (null != backTypeEnum) {
            if (isCheckBill) {
                backTypeStr = backTypeEnum.getCheckDesc();
            } else {
                backTypeStr = backTypeEnum.getName();
            }
        }
        imageReturnEntity.setReturnType(backTypeStr);
        String backReasonStr = "";
        BackReasonEnum backReasonEnum = BackReasonEnum.fromCode(backReason);
        if (null != backReasonEnum) {
            if (isCheckBill) {
                backReasonStr = backReasonEnum.getCheckDesc();
            } else {
                backReasonStr = backReasonEnum.getName();
            }
        }
        imageReturnEntity.setReturnReason(backReasonStr);
        imageReturnEntity.setReturnRemark(backRemark);
        // The create time is stamped when the entity is built, not when it is inserted.
        imageReturnEntity.setCreateTime(DateHelp.getNowDate());
        imageReturnEntity.setCreateUser(createUser);
        imageReturnEntity.setCreateUserName(userName);
        imageReturnEntity.setTenantId(tenantId);

        return imageReturnEntity;
    }

    @Override
    public List<ImageReturnEntity> selectImageBackByBillCode(Long tenantId, String billCode) {
        ImageReturnExample example = new ImageReturnExample();
        ImageReturnExample.Criteria criteria = example.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andBillCodeEqualTo(billCode);
        return imageReturnDao.selectByExample(example);
    }
}
