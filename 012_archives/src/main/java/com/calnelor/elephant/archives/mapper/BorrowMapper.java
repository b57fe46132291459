/*
 * Declares conversions from borrow client requests into core borrow entities. Grant and material
 * registration requests get their archives built by MapperUtil expressions, and grants also get
 * their borrow attribute that way. The save request renames its examiners to approval users, and
 * the plain apply request converts its time range and renames the user name field. Unlike
 * ArchiveMapper, it names no Spring component model.
 */
package com.calnelor.elephant.archives.mapper;

import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForAliUserRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForUserRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplySaveRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowGrantRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowMaterialRegistrationRequest;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(uses = {MapperUtil.class})
public interface BorrowMapper {

    // Each expression is inserted as Java source and refers to the parameter by the name request,
    // so renaming that parameter breaks the mapping.
    @Mappings({
            @Mapping(target = "archives", expression = "java(MapperUtil.asArchive(request.getArchives()))"),
            @Mapping(target = "borrowAttribute", expression = "java(MapperUtil.asBorrowAttribute(request.getBorrowAttribute()))"),
    })
    BorrowGrantResourceEntity map(BorrowGrantRequest request);

    // Only archives needs an expression here; the remaining properties are matched by name.
    @Mappings({
            @Mapping(target = "archives", expression = "java(MapperUtil.asArchive(request.getArchives()))")
    })
    BorrowMaterialRecordEntity map(BorrowMaterialRegistrationRequest request);

    // examineUsers and approvalUsers have different names, so the pairing has to be stated for the
    // value to be copied.
    @Mappings({
            @Mapping(source = "examineUsers", target = "approvalUsers")
    })
    BorrowApplyRequestEntity map(BorrowApplySaveRequest request);

    // Both user-specific apply requests rely only on properties with matching names.
    BorrowApplyRequestEntity map(BorrowApplyForUserRequest request);

    BorrowApplyRequestEntity map(BorrowApplyForAliUserRequest request);

    // Both time bounds go through the MapperUtil conversion named asLocalDateTime. borrowUserName
    // is tied to borrowUsername explicitly because the two names differ in case.
    @Mappings({
            @Mapping(source = "applyStartTime", target = "applyStartTime", qualifiedByName = "asLocalDateTime"),
            @Mapping(source = "applyEndTime", target = "applyEndTime", qualifiedByName = "asLocalDateTime"),
            @Mapping(source = "borrowUserName", target = "borrowUsername"),
    })
    BorrowApplyEntity map(BorrowApplyRequest request);
}
