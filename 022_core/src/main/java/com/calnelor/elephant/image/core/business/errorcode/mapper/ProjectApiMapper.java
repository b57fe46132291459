/*
 * Declares conversion of a persisted ProjectApi entity into the business ProjectApi, with a named
 * after-mapping step that attaches its error-code source.
 */
package com.calnelor.elephant.image.core.business.errorcode.mapper;

import com.calnelor.elephant.image.core.business.errorcode.ProjectApi;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;

@Mapper(uses = {ProjectApiMapperInterceptor.class})
public interface ProjectApiMapper {


  @BeanMapping(qualifiedByName = ProjectApiMapperInterceptor.ASSEMBLY_API_ERROR_CODE)
  ProjectApi to(
      com.calnelor.imagesaas.entity.ProjectApi projectApi);


}
