/*
 * Saves a BackLogEntity as a new backLog record. The bean is converted to JSON and passed to the
 * entity service together with the loaded entity class.
 */
package com.calnelor.elephant.wilmar.image.core.domain.backLog.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.backLog.BackLogService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BackLogEntity;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackLogServiceImpl implements BackLogService {

    @Autowired
    private EntityService entityService;

    private IEntityClass getBillEntityClass() {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode("backLog");
        // Optional.get throws NoSuchElementException when no backLog class is registered, so the
        // insert then fails with that exception.
        return optionalEntityClass.get();
    }

    @Override
    public void insertImageBack(BackLogEntity backLogEntity) {
        // Empty input is skipped without any error, and nothing is written.
        if (ValidatorUtil.isNotEmpty(backLogEntity)) {
            entityService.create(getBillEntityClass(), BeanUtils.convertJSON(backLogEntity));
        }
    }

}
