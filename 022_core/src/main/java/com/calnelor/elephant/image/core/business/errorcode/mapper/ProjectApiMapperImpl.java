/*
 * Copies id, path and group from the entity, then lets the interceptor attach the error-code
 * source before returning.
 */
package com.calnelor.elephant.image.core.business.errorcode.mapper;

import com.calnelor.elephant.image.core.business.errorcode.ProjectApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProjectApiMapperImpl implements ProjectApiMapper {

  private final ProjectApiMapperInterceptor projectApiMapperInterceptor;

  @Autowired
  public ProjectApiMapperImpl(
      ProjectApiMapperInterceptor projectApiMapperInterceptor) {
    this.projectApiMapperInterceptor = projectApiMapperInterceptor;
  }

  @Override
  public ProjectApi to(
      com.calnelor.imagesaas.entity.ProjectApi projectApi) {
    // A null entity yields null and skips the interceptor.
    if (projectApi == null) {
      return null;
    }

    ProjectApi result = new ProjectApi();

    // The entity id is boxed; when it is null, the result keeps the default id of 0.
    if (projectApi.getId() != null) {
      result.setId(projectApi.getId());
    }
    result.setApiPath(projectApi.getApiPath());
    result.setGroup(projectApi.getGroup());

    // Runs after the field copies, so the interceptor gets an already populated object.
    projectApiMapperInterceptor.assembleApiErrorCode(result);

    return result;
  }
}
