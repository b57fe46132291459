/*
 * Supplies the after-mapping step that gives each mapped ProjectApi its error-code source, an
 * ApiErrorCodesDB built from that same object.
 */
package com.calnelor.elephant.image.core.business.errorcode.mapper;

import com.calnelor.elephant.image.core.business.errorcode.ProjectApi;
import com.calnelor.elephant.image.core.business.errorcode.impl.ApiErrorCodesDB;

import org.mapstruct.AfterMapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;
import org.springframework.stereotype.Component;

@Component
public class ProjectApiMapperInterceptor {

  /**
   * Qualifier name that links the mapper's BeanMapping to this step.
   */
  static final String ASSEMBLY_API_ERROR_CODE = "ASSEMBLY_API_ERROR_CODE";

  @Named(ASSEMBLY_API_ERROR_CODE)
  @AfterMapping
  public void assembleApiErrorCode(@MappingTarget ProjectApi projectApi) {
    projectApi.setApiErrorCodes(new ApiErrorCodesDB(projectApi));
  }


}
