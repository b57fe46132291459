/*
 * MapStruct mapping interface, registered as a Spring bean, that converts a voucher into its
 * persistence entity.
 */
package com.calnelor.elephant.image.core.business.application.collect.voucher.domain;

import com.calnelor.elephant.image.core.repository.model.AllElectricVoucherEntity;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface AllElectricMapper {
    AllElectricVoucherEntity mapper(AllElectricVoucher source);

}
