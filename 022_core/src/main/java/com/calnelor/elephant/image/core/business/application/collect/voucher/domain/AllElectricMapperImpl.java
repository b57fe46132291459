/*
 * Spring component implementing AllElectricMapper by copying all seven voucher fields onto a new
 * AllElectricVoucherEntity: three file URLs with their preset flags, plus the image URL.
 */
package com.calnelor.elephant.image.core.business.application.collect.voucher.domain;

import com.calnelor.elephant.image.core.repository.model.AllElectricVoucherEntity;

import org.springframework.stereotype.Component;

@Component
public class AllElectricMapperImpl implements AllElectricMapper {

    @Override
    public AllElectricVoucherEntity mapper(AllElectricVoucher allElectricVoucher) {
        // Null input maps to null, so callers must handle a null entity.
        if (allElectricVoucher == null) {
            return null;
        }

        // Each call creates a new entity, and the Boolean flags are passed over as they are, so
        // null flags stay null.
        AllElectricVoucherEntity allElectricVoucherEntity = new AllElectricVoucherEntity();
        allElectricVoucherEntity.setOfdUrl(allElectricVoucher.getOfdUrl());
        allElectricVoucherEntity.setIsOfdPreset(allElectricVoucher.getIsOfdPreset());
        allElectricVoucherEntity.setPdfUrl(allElectricVoucher.getPdfUrl());
        allElectricVoucherEntity.setIsPdfPreset(allElectricVoucher.getIsPdfPreset());
        allElectricVoucherEntity.setXmlUrl(allElectricVoucher.getXmlUrl());
        allElectricVoucherEntity.setIsXmlPreset(allElectricVoucher.getIsXmlPreset());
        allElectricVoucherEntity.setImgUrl(allElectricVoucher.getImgUrl());

        return allElectricVoucherEntity;
    }
}
